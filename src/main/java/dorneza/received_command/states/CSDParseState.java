/*
 * Stages of CSD parsing kept in ReceivedCommand; NO_CSD is the default.
 */
package dorneza.received_command.states;

public enum CSDParseState {
    NO_CSD,
    GET_PACKAGE,
    CALL_END,
    OK_PACKAGE,
    CSD_ERROR,
    CSD_CONNECTED
}
