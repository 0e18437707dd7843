/*
 * Recognises a new-message notice for the "SM" storage and keeps the message index, which
 * getSmsIndex returns after a successful parseCommand.
 */
package dorneza.at_command.list;

import dorneza.at_command.BaseATCommand;
import dorneza.received_command.ReceivedCommandType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CMTI_Command extends BaseATCommand {

    private int smsIndex;

    public CMTI_Command() {
    }


    @Override
    public ReceivedCommandType getReceivedCommandType() {

        return ReceivedCommandType.NEW_SMS_RECEIVED;
    }

    @Override
    public String getRegExp() {
        // Only the "SM" storage name is accepted, so a notice naming any other storage does not
        // match.
        return "CMTI:[\\s]*\"SM\",([0-9]+)";
    }


    @Override
    public boolean parseCommand(String text) {

        Pattern pattern = Pattern.compile(getRegExp());
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            String smsIndexText = matcher.group(1);
            try {

                // For "+CMTI: "SM",3" this stores 3. A digit run too long for an int throws and
                // yields false, leaving smsIndex unchanged.
                smsIndex = Integer.parseInt(smsIndexText);
                return true;
            } catch (Exception ex)
            {
                return false;
            }
        }
        else {
            return false;
        }
    }

    public int getSmsIndex() {

        return smsIndex;
    }
}
