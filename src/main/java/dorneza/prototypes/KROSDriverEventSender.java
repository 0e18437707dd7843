/*
 * Sends driver events to the KROS server over TCP and applies any commands the server returns. The
 * create methods encode each event as a JSON object string and wrap it in an Event. sendEvent then
 * opens a new socket per event, writes the event text followed by a newline and a NUL byte, and
 * reads back one reply ending in the same pair. A reply with a commands array is parsed by
 * KROSDriverEventReceiver and handed to TranslationCommandController; if the main port fails and
 * an alternative port above zero was set, the same event is tried once on that port.
 */
package dorneza.prototypes;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import dorneza.event.Event;
import dorneza.event.EventType;
import dorneza.interfaces.IEventSender;
import dorneza.logger.Log;
import dorneza.translation_command.TranslationCommand;
import dorneza.translation_command.TranslationCommandController;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Base64;

public class KROSDriverEventSender extends KROSDriver implements IEventSender {
	
	private String serverAddress;
	
	private int port;
	
	/**
	 * Zero means no fallback port; setAlternativePort must be called before sendEvent for a
	 * fallback to happen.
	 */
	private int alternativePort = 0;
	
	/**
	 * Socket read timeout in milliseconds, set on connect; readTicket lowers it to 5000 before
	 * reading the reply.
	 */
	private static final int WAIT_NETWORK_ANSWER_TIME = 12000;
	
	public KROSDriverEventSender(String serverAddress, int port) {
		super();
		this.serverAddress = serverAddress;
		this.port = port;
	}
	
	@Override
	public Event createQualityEvent(String channelName, int qualityValue) {
		//{"eventType":"signal-level", "level":31}
		JsonObject jsonObject = new JsonObject();
		{
			jsonObject.addProperty(EVENT_TYPE_KEY, SIGNAL_LEVEL_TYPE);
			jsonObject.addProperty(LEVEL_KEY, qualityValue);
		}
		return new Event(EventType.QUALITY, jsonObject.toString(), channelName);
	}
	
	@Override
	public Event createReadyEvent(String channelName) {
		//{"eventType":"ready", "channelKey":"64/R2342342"}
		JsonObject jsonObject = new JsonObject();
		{
			jsonObject.addProperty(EVENT_TYPE_KEY, READY_TYPE);
			jsonObject.addProperty(CHANNEL_KEY, channelName);
		}
		return new Event(EventType.READY, jsonObject.toString(), channelName);
	}

	@Override
	public Event createFaultEvent(String channelName) {
		//{"eventType":"fault", "channelKey":"64/R2342342"}
		JsonObject jsonObject = new JsonObject();
		{
			jsonObject.addProperty(EVENT_TYPE_KEY, FAULT_TYPE);
			jsonObject.addProperty(CHANNEL_KEY, channelName);
		}
		return new Event(EventType.FAULT, jsonObject.toString(), channelName);
	}

	@Override
	public Event createInputCallEvent(String channelName, String callingPhone) {
		//{"eventType":"voice-call", "phoneNumber":"7XXXXXXXXXX", "channelKey":"64/R2342342"}
		JsonObject jsonObject = new JsonObject();
		{
			jsonObject.addProperty(EVENT_TYPE_KEY, VOICE_CALL_TYPE);
			jsonObject.addProperty(CHANNEL_KEY, channelName);
			jsonObject.addProperty(PHONE_NUMBER_KEY, callingPhone);
		}
		return new Event(EventType.INPUT_CALL, jsonObject.toString(), channelName);
	}

	/**
	 * Adds a leading + to numbers that start with 7, so 7XXXXXXXXXX becomes +7XXXXXXXXXX, and
	 * leaves other numbers unchanged. Only the SMS and PK4 SMS events call it, so CSD and voice
	 * call numbers keep the form they were given in.
	 */
	private static String setUpPhoneNumber(String phoneNumber) {
		if(phoneNumber.startsWith("7")) {
			phoneNumber = "+"+phoneNumber;
		}
		return phoneNumber;
	}
	
	@Override
	public Event createSMSEvent(String smsPhone, String channelName, String smsContent, long smsId) {
		smsPhone = setUpPhoneNumber(smsPhone);
		//{"eventType":"sms", "phoneNumber":"+7XXXXXXXXXX", "channelKey":"64/R2342342", "content":"base64_encoded", "smsID":3423423}
		JsonObject jsonObject = new JsonObject();
		{
			jsonObject.addProperty(EVENT_TYPE_KEY, SMS_TYPE);
			// Content is the Base64 of the UTF-8 bytes, which KROSDriverEventReceiver.decode
			// reverses for incoming commands.
			jsonObject.addProperty(CONTENT_KEY, encode(smsContent));
			jsonObject.addProperty(SMS_ID_KEY, smsId);
			jsonObject.addProperty(CHANNEL_KEY, channelName);
			jsonObject.addProperty(PHONE_NUMBER_KEY, smsPhone);	
		}
		return new Event(EventType.SMS, jsonObject.toString(), channelName); 
	}

	@Override
	public Event createPK4SMSEvent(String smsPhone, String channelName, Integer[] data, long smsId) {
		smsPhone = setUpPhoneNumber(smsPhone);
		// {"eventType":"pk4-SMS", "phoneNumber":"+7XXXXXXXXXX", "channelKey":"64/R2342342", "content":[0x01,0x02...], "smsID":3423423}
		JsonArray dataJsonArray = new JsonArray();
		// Each integer becomes one JSON number, so content is an array here rather than a Base64
		// string as in SMS events.
		for(Integer packetItem : data) {
			JsonElement jsonElement = new JsonPrimitive(packetItem);
			dataJsonArray.add(jsonElement);
		}
		JsonObject jsonObject = new JsonObject();
		{
			jsonObject.addProperty(EVENT_TYPE_KEY, PK4_SMS_TYPE);
			jsonObject.add(CONTENT_KEY, dataJsonArray);
			jsonObject.addProperty(SMS_ID_KEY, smsId);
			jsonObject.addProperty(CHANNEL_KEY, channelName);
			jsonObject.addProperty(PHONE_NUMBER_KEY, smsPhone);	
		}
		return new Event(EventType.PK4_SMS, jsonObject.toString(), channelName); 
	}

	@Override
	public Event createCSDEvent(String callPhone, String channelName, String content) {
		//{"eventType":"csd", "phoneNumber":"7XXXXXXXXXX", "channelKey":"64/R2342342", "content":"base64_encoded"}
		JsonObject jsonObject = new JsonObject();
		{
			jsonObject.addProperty(EVENT_TYPE_KEY, CSD_TYPE);
			jsonObject.addProperty(CONTENT_KEY, encode(content));
			jsonObject.addProperty(CHANNEL_KEY, channelName);
			jsonObject.addProperty(PHONE_NUMBER_KEY, callPhone);
		}
		return new Event(EventType.CSD, jsonObject.toString(), channelName); 
	}

	@Override
	public Event createNeedChannelReconfigure(String channelName, String message) {
		JsonObject jsonObject = new JsonObject();
		{
			jsonObject.addProperty(EVENT_TYPE_KEY, "");
			jsonObject.addProperty(CHANNEL_KEY, channelName);
		}
		return new Event(EventType.RECONFIGURE, jsonObject.toString(), channelName);
	}

	@Override
	public Event createNeedConfingReconfigure(String message) {
		JsonObject jsonObject = new JsonObject();
		{
			jsonObject.addProperty(EVENT_TYPE_KEY, "");
		}
		return new Event(EventType.RECONFIGURE, jsonObject.toString(), "");
	}
	
	/**
	 * Reads one byte at a time, turning each byte into one char, until the text built so far
	 * contains the terminator; newlines are then removed but the NUL stays, and parseAnswer strips
	 * it. The end of the stream throws EOFException and a stalled read throws
	 * SocketTimeoutException, both of them IOExceptions.
	 */
	public String readString(String until, DataInputStream dataInputStream) throws IOException {
		String str = "";
        do {
        	str = str + (char)dataInputStream.readUnsignedByte();
        } while(!str.contains(until));
        return str.replace("\n", "");
	}
	/**
	 * Gson raises JsonSyntaxException for malformed text and IllegalStateException when the reply
	 * is not a JSON object.
	 */
	public static JsonObject parseAnswer(String answer) {
		answer = answer.replace("\n", "").replace("\0", "");
		return new JsonParser().parse(answer).getAsJsonObject();
	}
	/**
	 * Used only to label results; any failure while reading the peer address falls back to the
	 * socket's toString.
	 */
	private String getConnectAddress(Socket socket) {
		if(socket == null) {
			return "";
		}
		try {
			return socket.getInetAddress().getHostAddress()+":"+socket.getPort();
		} catch (Exception e) {
			return socket.toString();
		}
	}
	/**
	 * Any reply that can be read counts as success, whether it holds commands, a ticket or
	 * malformed JSON, which is only printed to stdout; only an IOException while reading gives a
	 * failure result. Other runtime exceptions from parsing escape to trySendTo, which turns them
	 * into failures.
	 */
	private SendEventResult readTicket(Socket socket, Event event) {
		String connectAddress = getConnectAddress(socket);
        try {
        	InputStream inputStream = socket.getInputStream();
			DataInputStream dataInputStream = new DataInputStream(inputStream);
			socket.setSoTimeout(5000);
			String serverAnswer = readString("\n\0", dataInputStream);
			try {
				JsonObject answerJsonObject = parseAnswer(serverAnswer);
				
				// Commands are queued before success is returned, so a reply with both commands
				// and a ticket is handled as a commands reply.
				if(answerJsonObject.has(COMMANDS_KEY)) {
					JsonArray jsonArray = answerJsonObject.get(COMMANDS_KEY).getAsJsonArray();
					TranslationCommand[] translationCommands = KROSDriverEventReceiver.parseAllTranslationCommands(jsonArray);
					TranslationCommandController.getInstance().addTranslations(translationCommands);
					return SendEventResult.createSuccessResult(event, connectAddress);
				}
				if(answerJsonObject.has(TICKET_KEY)) {
					return SendEventResult.createSuccessResult(event, connectAddress);
				}
			} catch(JsonSyntaxException e) {
				System.out.println(e);
				System.out.println(serverAnswer);
				System.out.println(Arrays.toString(serverAnswer.getBytes()));
			}
			return SendEventResult.createSuccessResult(event, connectAddress);
		} catch (IOException e) {
			return SendEventResult.createFailResult(e, event, connectAddress);
		}
	}
	/**
	 * Resolves the host, connects, writes the event and waits for the reply, all on one socket;
	 * connectAddress here is the requested host and port, while readTicket reports the resolved
	 * address.
	 */
	private SendEventResult trySendTo(String serverAddress, int port, Event event) {
		String connectAddress = serverAddress + ":" + port;
		try {
			InetAddress ipAddress = InetAddress.getByName(serverAddress);
			try (Socket socket = new Socket(ipAddress, port)) {
				socket.setSoTimeout(WAIT_NETWORK_ANSWER_TIME);
				OutputStream outputStream = socket.getOutputStream();
				// The newline and NUL ending lets the server find the end of the event, as
				// readString does for the reply; getBytes uses the platform default charset.
				String jsonString = event.toString()+'\n'+'\0';
				outputStream.write(jsonString.getBytes());
				outputStream.flush();
				SendEventResult readTicketResult = readTicket(socket, event);
				// The streams and the socket are closed one by one so that a failure in one close
				// is logged and the rest still run; the try-with-resources close afterwards finds
				// the socket already closed.
				if(socket != null) {
					try {
						socket.getInputStream().close();
					} catch(Exception ex) {
						Log.log("driverKROS", "input stream").error(ex, ex);
					}
					try {
						outputStream.close();
					} catch(Exception ex) {
						Log.log("driverKROS", "output stream").error(ex, ex);
					}
					try {
						socket.close();
					} catch(Exception ex) {
						Log.log("driverKROS", "socket close").error(ex, ex);
					}
				}
				return readTicketResult;
			}
		} catch (IOException e) {
			return SendEventResult.createFailResult(e, event, connectAddress);
		} catch (Exception e) {
			return SendEventResult.createFailResult(e, event, connectAddress);
		}
	}
	/**
	 * Example: if the main port fails and alternativePort is 0, the main failure is returned; with
	 * a positive alternative port, the second attempt's result is returned whether it succeeds or
	 * not.
	 */
	@Override
	public SendEventResult sendEvent(Event event) {
		SendEventResult trySendToMainPort = trySendTo(serverAddress, port, event);
		if(trySendToMainPort.isSuccess()) {
			return trySendToMainPort;
		}
		if(alternativePort>0) {
			return trySendTo(serverAddress, alternativePort, event);				
		}		
		return trySendToMainPort;
	}
	/**
	 * UTF-8 is a charset every Java platform must support, so the fallback to default-charset
	 * bytes is not expected to run.
	 */
	public static String encode(String text){
	    byte[] b;
	    try {
	        b = text.getBytes("UTF-8");
	    } catch (UnsupportedEncodingException e) {
	        return new String(Base64.getEncoder().encode(text.getBytes()));
	    }
	    return new String(Base64.getEncoder().encode(b));
	}

	@Override
	public Event createChannelCCIDEvent(String channelName, String CCID) {
		//{"eventType":"ccid", "content":"<sim ccid>", "channelKey":"64/R2342342"}
		JsonObject jsonObject = new JsonObject();
		{
			jsonObject.addProperty(EVENT_TYPE_KEY, CCID_KEY);
			jsonObject.addProperty(CONTENT_KEY, CCID);
			jsonObject.addProperty(CHANNEL_KEY, channelName);
		}
		return new Event(EventType.CCID, jsonObject.toString(), channelName);
	}

	@Override
	public Event createSMSStorageEvent(String channelName, int currentCapacity, int maxCapacity) {
		JsonObject jsonObject = new JsonObject();
		{
			// This JSON has no channel key; the channel is held only on the Event itself.
			jsonObject.addProperty(EVENT_TYPE_KEY, SMS_STORAGE_KEY);
			jsonObject.addProperty(CURRENT_CAPACITY_KEY, currentCapacity);
			jsonObject.addProperty(MAX_CAPACITY_KEY, maxCapacity);
		}
		return new Event(EventType.SMS_STORAGE, jsonObject.toString(), channelName);
	}
	
	public void setAlternativePort(int alternativePort) {
		this.alternativePort = alternativePort;
	}
}
