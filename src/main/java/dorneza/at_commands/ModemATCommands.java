/*
 * Builds the AT command strings sent to the modem: fixed constants for single requests, and
 * helpers that append a phone number or SMS index. The initial-settings array gives the start-up
 * sequence as separate commands.
 */
package dorneza.at_commands;

import dorneza.CallType;

public class ModemATCommands {

    private static final String CALL_COMMAND = "ATD";
    public static final String ANSWER_COMMAND = "ATA";
    public static final String END_CALL_COMMAND = "ATH";
    public static final String REQUEST_SIGNAL_QUALITY_COMMAND = "AT+CSQ";
    public static final String REQUEST_SMS_STORAGE_STATE_COMMAND = "AT+CPMS?";
    public static final String DELETE_ALL_READ_SMS_COMMAND = "AT+CMGD=0,1";
    public static final String DELETE_ALL_SMS_COMMAND = "AT+CMGD=0,4";

    private static final int RECEIVED_UNREAD_SMS_CODE = 0;
    private static final int RECEIVED_READ_SMS_CODE = 1;

    /**
     * The list-status codes are appended here, giving "AT+CMGL=0" for unread and "AT+CMGL=1" for
     * read messages.
     */
    public static final String REQUEST_UNREAD_SMS_COMMAND = "AT+CMGL=" + RECEIVED_UNREAD_SMS_CODE;
    public static final String REQUEST_CHANGE_TO_PDU_MODE = "AT+CMGF=0";
    public static final String REQUEST_READ_SMS_COMMAND = "AT+CMGL=" + RECEIVED_READ_SMS_CODE;
    public static final String REQUEST_NET_REGISTRATION_COMMAND = "AT+CREG?";
    
    public static final String REQUEST_SIM_CCID = "AT+CCID";
 
    public static final String SET_INCOME_CALL_INFO = "AT+CRC=1";
    
    /**
     * Appends the number directly after ATD, and appends ";" only for VOICE, so "123" gives
     * "ATD123;" for a voice call and "ATD123" for any other type.
     */
    public static String createCallCommand(String phone, CallType callType) {
        String callCommand = CALL_COMMAND + phone;
        if (callType.equals(CallType.VOICE)) {
            callCommand += ";";
        }
        return callCommand;
    }

    /**
     * The index is appended as is, so 3 gives "AT+CMGD=3".
     */
    public static String createDeleteSMSWithIndexCommand(int SMSIndex) {
        return "AT+CMGD=" + SMSIndex;
    }
    /**
     * A new array is built on each call, so callers may change it freely. The last five entries
     * are "=?" test queries for CBST, CRC, CMGL, CMGF and CPMS, the same five commands whose
     * format replies the format command classes match.
     */
    public static String[] getModemInitialSettings() {
        return new String[] {
                "AT", "AT&F", "ATE0", "ATI", "AT+CMEE=1", "AT+CPIN?", "AT+CREG=1", "AT+CREG?", "AT+CMGF=0;", "AT+CMGF=0", "AT+CSCS=\"UCS2\"", "AT+CBST=71,0,1", "AT+CLIP=1", "AT+COLP=0", "AT+CRC=1",
                "AT+CBST=?", "AT+CRC=?", "AT+CMGL=?", "AT+CMGF=?", "AT+CPMS=?"
        };
    }
}
