/*
 * Stages of call parsing kept in ReceivedCommand; NO_CALL is the default.
 */
package dorneza.received_command.states;

public enum CallParseState {
    NO_CALL,
    CALL_TYPE,
    CALL_NUMBER,
    CALL_END,
    CALL_ERROR
}
