/*
 * Records the outcome of one event send: the success flag, the event, the exception on failure,
 * the peer address and the moment the result was created. Results are built through the static
 * factories, and asString turns one into a single status line.
 */
package dorneza.prototypes;

import dorneza.event.Event;
import dorneza.util.DateTimeFormatUtil;

import java.sql.Timestamp;
import java.util.Date;

public class SendEventResult {
	private boolean isSuccess;
	private Exception exception = null;
	private Event event;
	/**
	 * Set in both constructors, so it records when the result was made, not when the event was
	 * created.
	 */
	private Timestamp timestamp;
	private String connectAddress = null;

	protected SendEventResult(boolean isSuccess, Event event, String connectAddress) {
		this.isSuccess = isSuccess;
		this.event = event;
		this.timestamp = new Timestamp(new Date().getTime());
		this.connectAddress = connectAddress;
	}

	protected SendEventResult(Exception exception, Event event, String connectAddress) {
		this.isSuccess = false;
		this.exception = exception;
		this.event = event;
		this.timestamp = new Timestamp(new Date().getTime());
		this.connectAddress = connectAddress;
	}

	/**
	 * Used by senders that have no network peer; asString later leaves out the empty address.
	 */
	public static SendEventResult createSuccessResult(Event event) {
		return new SendEventResult(true, event, "");
	}

	public static SendEventResult createSuccessResult(Event event, String connectAddress) {
		return new SendEventResult(true, event, connectAddress);
	}

	public static SendEventResult createFailResult(Exception ex, Event event, String connectAddress) {
		return new SendEventResult(ex, event, connectAddress);
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	/**
	 * Setting success to true leaves any stored exception in place, but asString checks the flag
	 * first and then ignores the exception.
	 */
	public void setIsSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception ex) {
		this.exception = ex;
	}

	public Event getEvent() {
		return event;
	}

	public void setEvent(Event event) {
		this.event = event;
	}

	public String getTimestamp() {
		return DateTimeFormatUtil.timeFirstFormat(timestamp);
	}
	
	public String getConnectAddress() {
		return connectAddress;
	}

	/**
	 * Builds the time, an optional [address], then OK, the exception message or error, then the
	 * event type name; for example, a failed send with no message for an SMS event gives "<time>
	 * [host:port] error SMS".
	 */
	public String asString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(getTimestamp());
		if(connectAddress != null && !connectAddress.isEmpty()) {
			stringBuilder.append(" [").append(connectAddress).append("]");
		}
		if(isSuccess) {
			stringBuilder.append(" ").append("OK");
		} else if(exception != null && exception.getMessage() != null && !exception.getMessage().isEmpty()) {
			stringBuilder.append(" ").append(exception.getMessage());
		} else {
			stringBuilder.append(" ").append("error");
		}
		if(event != null) {
			stringBuilder.append(" ").append(event.getEventType().name());
		}
		return stringBuilder.toString();
	}
}
