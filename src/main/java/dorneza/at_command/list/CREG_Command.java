/*
 * Recognises a CREG network registration reply, reported as a SERVICE event, and stores the
 * registration status and access technology codes. Both codes start at -1 until a parse sets them.
 * Two private lookups turn each code into a readable label.
 */
package dorneza.at_command.list;

import dorneza.at_command.BaseATCommand;
import dorneza.received_command.ReceivedCommandType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CREG_Command extends BaseATCommand {


    /**
     * Matches a single run of digits. parseCommand uses this pattern rather than getRegExp, so it
     * reads from the first digits in the text.
     */
    private static final String INNER_REG_EXP = "([\\d]+)";


    public CREG_Command() {
    }

    @Override
    public String getRegExp() {
        return "CREG:[\\s]*([0-9,]+)";
    }


    private int registrationStatus = -1;
    private int technologyCode = -1;

    private String getRegistationStatus() {

        return getRegistationStatusByCode(registrationStatus);
    }

    /**
     * Codes 0 to 8 each map to a label, with 4 reading "unknown" just like -1, which means never
     * parsed. Any other code gives "other".
     */
    private String getRegistationStatusByCode(int status) {
        switch (status) {
            case -1:
                return "unknown";
            case 0:
                return "not registered, not searching";

            case 1:
                return "registered, home network";

            case 2:
                return "not registered, searching";

            case 3:
                return "registration denied";

            case 4:
                return "unknown";

            case 5:
                return "registered, roaming network";

            case 6:
                return "registered, SMS only, home network";

            case 7:
                return "registered, SMS only, roaming network";

            case 8:
                return "emergency";

            default:
                return "other";
        }
    }

    private String getTechnology() {
        return getTechnologyByCode(technologyCode);
    }


    /**
     * Here -1 means never parsed and codes 0 to 3 are named. Any other code gives "other".
     */
    private String getTechnologyByCode(int code) {

        switch (code) {
            case -1:
                return "unknown";
            case 0:
                return "GSM";
            case 1:
                return "GSM Compact";
            case 2:
                return "UTRAN";
            case 3:
                return "GSM EGPRS";

            default:
                return "other";
        }

    }



    @Override
    public boolean parseCommand(String text) {


        Pattern pattern = Pattern.compile(INNER_REG_EXP);
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {

            int groupCount = matcher.groupCount();

            if (groupCount >= 1) {
                // For "+CREG: 0,1" the first digit run is "0", so registrationStatus becomes 0.
                registrationStatus = Integer.parseInt(matcher.group(1));
            }

            if (groupCount >= 2) {
                technologyCode = Integer.parseInt(matcher.group(2));
            }

            return true;
        }

        return false;
    }

    @Override
    public ReceivedCommandType getReceivedCommandType() {

        return ReceivedCommandType.SERVICE;
    }
}
