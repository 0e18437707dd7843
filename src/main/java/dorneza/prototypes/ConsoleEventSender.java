/*
 * Implements IEventSender by writing events to the console and the consoleEvents log instead of
 * the network. The create methods only build an Event whose value is a human-readable line for the
 * channel; printing happens in sendEvent, which always reports success with no connect address.
 * createQualityEvent is the exception: it also prints while creating, so a quality event that is
 * then sent appears twice.
 */
package dorneza.prototypes;

import dorneza.event.Event;
import dorneza.event.EventType;
import dorneza.interfaces.IEventSender;
import dorneza.logger.Log;

import java.util.Arrays;
import java.util.Calendar;

public class ConsoleEventSender implements IEventSender {
	/**
	 * Prints the event with the current local time to stdout, while the log gets event.getInfo()
	 * without the time prefix.
	 */
	private void printEvent(Event event) {
		String time = Calendar.getInstance().getTime().toString();
		String eventFormat = String.format("[%s]\t%s", time, event);
		System.out.println(eventFormat);
		Log.log("consoleEvents", "consoleEvents").info(event.getInfo());
	}

	@Override
	public Event createQualityEvent(String channelName, int qualityValue) {
		String value = channelName+": качество сигнала "+qualityValue;
		Event event = new Event(EventType.QUALITY, value, channelName);
		printEvent(event);
		return event;
	}
	
	@Override
	public Event createReadyEvent(String channelName) {
		String value = channelName+": готов";
		return new Event(EventType.READY, value, channelName);
	}

	@Override
	public Event createFaultEvent(String channelName) {
		String value = channelName+": неисправность";
		return new Event(EventType.FAULT, value, channelName);	
	}

	@Override
	public Event createInputCallEvent(String channelName, String callingPhone) {
		String value = channelName+": входящий звонок от "+callingPhone;
		return new Event(EventType.INPUT_CALL, value, channelName);
	}

	/**
	 * The SMS id is not part of the console text.
	 */
	@Override
	public Event createSMSEvent(String smsPhone, String channelName, String smsContent, long smsId) {
		String value = "SMS: "+smsContent+" от "+smsPhone;
		return new Event(EventType.SMS, value, channelName);
	}
	
	@Override
	public Event createCSDEvent(String callPhone, String channelName, String content) {
		String value = "CSD сообщение:"+content+" от "+callPhone;
		return new Event(EventType.CSD, value,  channelName);	
	}

	@Override
	public SendEventResult sendEvent(Event event) {
		printEvent(event);
		return SendEventResult.createSuccessResult(event);
	}

	/**
	 * The packet integers are rendered as a bracketed list, for example [1, 2, 3].
	 */
	@Override
	public Event createPK4SMSEvent(String smsPhone, String channelName, Integer[] data, long smsId) {
		String value = "SMS: "+Arrays.toString(data)+" от "+smsPhone;
		return new Event(EventType.PK4_SMS, value, channelName);
	}

	@Override
	public Event createChannelCCIDEvent(String channelName, String CCID) {
		String value = "CCID: "+CCID;
		return new Event(EventType.CCID, value, channelName);
	}

	@Override
	public Event createSMSStorageEvent(String channelName, int currentCapacity, int maxCapacity) {
		String value = "SMS storage at channel "+ channelName +" is "+currentCapacity+" / "+maxCapacity;
		return new Event(EventType.SMS_STORAGE, value, channelName);
	}
	@Override
	public Event createNeedChannelReconfigure(String channelName, String message) {
		String value = "need reconfigure channel " + channelName +": "+message;
		return new Event(EventType.RECONFIGURE, value, channelName);
	}

	/**
	 * The message follows the prefix with no separator, and the event carries an empty channel
	 * name.
	 */
	@Override
	public Event createNeedConfingReconfigure(String message) {
		String value = "need reconfigure"+message;
		return new Event(EventType.RECONFIGURE, value, "");
	}
}
