/*
 * Kinds of answer a ReceivedCommand may hold; getShortInfo adds a stage only for SMS, CSD and
 * CALL.
 */
package dorneza.received_command;

public enum ReceivedCommandType {
    SMS,
    CSD,
    CALL,
    CALL_END,
    ERROR,
    UNKNOWN,
    CHANNEL_FAULT,
    OK,
    SIGNAL_QUALITY,
    SMS_STORAGE,
    PIN_STATE,
    SMS_SEND_ERROR,
    EMPTY,
    SERVICE,
    NEW_SMS_RECEIVED,
    CCID,
    CMS_ERROR,
    IMEI,
    FORMAT
}
