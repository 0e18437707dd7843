/*
 * Holds regular expressions that pull numbers and text out of modem replies, and short marker
 * strings that identify a reply's kind, such as the ones isEndCallAnswer tests with contains. The
 * *_PATTERN constants carry capture groups for the values to extract.
 */
package dorneza.at_commands;

public class ModemAnswers {
    public static final String SIGNAL_QUALITY_PATTERN = "CSQ: ([0-9]+),([0-9]+)";
    public static final String NEW_SMS_PATTERN = "CMTI: \"SM\",([0-9]+)";
    public static final String OPERATOR_INFO_PATTERN = "COPS: ([-0-9]+),([-0-9]+),\"([^\"]*)\"";
    /**
     * Square brackets make this a character class, so the group captures any run of the listed
     * letters, spaces and '|' characters, for example "VOICE" or "REL ASYNC".
     */
    public static final String INPUT_CALL_TYPE_PATTERN = "CRING: ([REL ASYNK|VOICE]+)";
    public static final String INPUT_CALL_NUMBER_PATTERN = "CLIP: \"([+0-9]+)\"";

    /**
     * Four groups: message index, status, a quoted-or-empty field, and two or three digits
     * followed by an optional newline and an alphanumeric run, so the last group can reach into
     * the line that follows the header.
     */
    public static final String ALL_SMS_PATTERN = "CMGL: (\\d+),([0-9a-zA-Z]+),([\\\"'+a-zA-Z]{0,}),([\\d]{2,3}+[\n]?[a-zA-Z0-9]+)";
    public static final String SIM_VESION = "SIM([300|900|])";
    public static final String CCID_INFO_PATTERN = "CCID: \"([0-9]+)\"";
    public static final String CREG_INFO_PATTERN = "CREG: ([0-9]+),([0-9]+)"; 
    /**
     * Three storage entries, each followed by two numbers (used and total), giving six capture
     * groups; the short pattern below matches only two entries and four groups.
     */
    public static final String SMS_STORAGE_STATE_PATTERN = "CPMS: \"[SM|ME|MT|BM|SR|TA]+\",([0-9]+),([0-9]+),\"[SM|ME|MT|BM|SR|TA]+\",([0-9]+),([0-9]+),\"[SM|ME|MT|BM|SR|TA]+\",([0-9]+),([0-9]+)";
    public static final String SMS_SHORT_STORAGE_STATE_PATTERN = "CPMS: \"[SM|ME|MT|BM|SR|TA]+\",([0-9]+),([0-9]+),\"[SM|ME|MT|BM|SR|TA]+\",([0-9]+),([0-9]+)";
    public static final String SMS_SEND_ERROR_PATTERN = "CMS ERROR: ([0-9]+)";
    public static final String CSQ = "CSQ:";
    public static final String CMTI = "CMTI:";
    public static final String CPMS = "CPMS:";
    public static final String CRING = "CRING:";
    public static final String RING = "RING";
    public static final String CLIP = "CLIP:";
    public static final String NO_CARRIER = "NO CARRIER";
    public static final String BUSY = "BUSY";
    public static final String NO_ANSWER = "NO ANSWER";
    public static final String CMGL = "CMGL:";
    public static final String CONNECT_9600 = "CONNECT 9600";
    public static final String OK = "OK";
    public static final String ERROR = "ERROR";
    public static final String CMS_ERROR = "CMS ERROR";
    public static final String SIMVersion = "SIM";
    public static final String CPIN = "CPIN:";
    public static final String CCID = "CCID:";
    /**
     * Evaluates to "+CCID:"; the CREG variant below is built the same way.
     */
    public static final String CCID_ALT = "+"+CCID;
    public static final String CREG = "CREG:";
    public static final String CREG_ALT = "+"+CREG;

    public static final String REL_ASYNC = "REL ASYNC";
    public static final String VOICE = "VOICE";

    /**
     * "CMS ERROR" contains "ERROR", so it is excluded first: "+CMS ERROR: 500" gives false, a
     * plain "ERROR" gives true.
     */
    private static boolean isEndCallError(String event) {
        return !event.contains(CMS_ERROR) && event.contains(ERROR);
    }

    /**
     * True when the event contains NO CARRIER, NO ANSWER or BUSY, or a plain ERROR that is not an
     * SMS error.
     */
    public static boolean isEndCallAnswer(String event) {
        return event.contains(ModemAnswers.NO_CARRIER) || event.contains(ModemAnswers.NO_ANSWER) || event.contains(ModemAnswers.BUSY) || isEndCallError(event);
    }
}
