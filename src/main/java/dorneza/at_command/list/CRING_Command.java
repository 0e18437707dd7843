/*
 * Recognises an incoming-call ring report, reported as a CALL event, and records which CRING_TYPE
 * kind it names. getCring_type returns that kind, or null until a parse succeeds.
 */
package dorneza.at_command.list;

import dorneza.at_command.BaseATCommand;
import dorneza.received_command.ReceivedCommandType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CRING_Command extends BaseATCommand {

    private CRING_TYPE cring_type = null;

    public CRING_Command() {
    }


    @Override
    public ReceivedCommandType getReceivedCommandType() {

        return ReceivedCommandType.CALL;
    }

    @Override
    public String getRegExp() {
        // The character class holds the letters and the space needed to spell VOICE and REL ASYNC.
        return "CRING:[\\s]*([RELASYNKVOICE ]+)";
    }


    @Override
    public boolean parseCommand(String text) {

        Pattern pattern = Pattern.compile(getRegExp());
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {

            String ringType = matcher.group(1);

            if (ringType == null) {

                return false;
            }

            // The captured text is compared with each title ignoring case, so "+CRING: REL ASYNC"
            // selects REL_ASYNC. If no title matches, false is returned and cring_type keeps its
            // previous value.
            for (CRING_TYPE type : CRING_TYPE.values()) {

                String title = type.getTitle().toLowerCase();
                if (title.equals(ringType.toLowerCase())) {
                    cring_type = type;
                    return true;
                }
            }

        }


        return false;
    }

    public CRING_TYPE getCring_type() {

        return cring_type;
    }

    public enum CRING_TYPE {
        VOICE("VOICE"),
        REL_ASYNC("REL ASYNC");

        private final String title;

        CRING_TYPE(String title) {
            this.title = title;
        }

        public String getTitle() {

            return title;
        }
    }
}
