/*
 * Recognises a CRC setting reply, reported as a SERVICE event, and keeps its numeric value, which
 * getCrcRegime returns after a successful parseCommand.
 */
package dorneza.at_command.list;

import dorneza.at_command.BaseATCommand;
import dorneza.received_command.ReceivedCommandType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CRC_Command extends BaseATCommand {

    private int crcRegime;

    public CRC_Command() {
    }

    @Override
    public ReceivedCommandType getReceivedCommandType() {

        return ReceivedCommandType.SERVICE;
    }

    @Override
    public String getRegExp() {
        return "CRC:[\\s]*([0-9]+)";
    }


    @Override
    public boolean parseCommand(String text) {

        Pattern pattern = Pattern.compile(getRegExp());
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            String regimeText = matcher.group(1);
            try {

                // For "+CRC: 1" this stores 1. A value too large for an int throws, so false is
                // returned and crcRegime keeps its previous value, which is 0 before any parse.
                crcRegime = Integer.parseInt(regimeText);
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

    public int getCrcRegime() {

        return crcRegime;
    }
}
