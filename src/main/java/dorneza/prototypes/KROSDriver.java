/*
 * Holds the shared protocol vocabulary for the KROS server link: the JSON field names and
 * eventType values that KROSDriverEventSender writes and KROSDriverEventReceiver reads. It
 * declares no methods; subclasses extend it so they can use these constants without qualification.
 */
package dorneza.prototypes;

public abstract class KROSDriver {

	/**
	 * Field names used in event objects and in commands from the server; CCID_KEY and
	 * SMS_STORAGE_KEY are also sent as eventType values.
	 */
	protected static final String CHANNEL_KEY = "channelKey";
	protected static final String EVENT_TYPE_KEY = "eventType";
	protected static final String PHONE_NUMBER_KEY = "phoneNumber";
	protected static final String CONTENT_KEY = "content";
	protected static final String SMS_ID_KEY = "smsID";
	protected static final String LEVEL_KEY = "level";
	protected static final String CCID_KEY = "ccid";
	protected static final String SMS_STORAGE_KEY = "sms_storage";
	protected static final String LOGIN_KEY = "login";
	protected static final String PASSWORD_HASH_KEY = "password_hash";
	protected static final String REQUEST_KEY = "request";
	protected static final String CHANNELS_KEY = "channels";
	protected static final String VERSION_KEY = "version";
	protected static final String CURRENT_CAPACITY_KEY = "current_capacity";
	protected static final String MAX_CAPACITY_KEY = "max_capacity";
	
	protected static final String READY_TYPE = "ready";
	protected static final String FAULT_TYPE = "fault";
	protected static final String VOICE_CALL_TYPE = "voice-call";
	protected static final String SIGNAL_LEVEL_TYPE = "signal-level";

	protected static final String SMS_TYPE = "sms";
	protected static final String CSD_TYPE = "csd";
	protected static final String PK4_SMS_TYPE = "pk4-SMS";

	protected static final String SMS_TYPE_UPPER = "SMS";
	protected static final String CSD_TYPE_UPPER = "CSD";
	
	/**
	 * Keys looked for in the server's reply to each sent event.
	 */
	protected static final String COMMANDS_KEY = "commands";
	protected static final String TICKET_KEY = "ticket";
}
