/*
 * Stages of SMS parsing kept in ReceivedCommand; NO_SMS is the default.
 */
package dorneza.received_command.states;

public enum SMSParseState {
    NO_SMS,
    SMS_BEGIN,
    SMS_PART,
    SMS_PARSED,
    SMS_PARSE_ERROR
}
