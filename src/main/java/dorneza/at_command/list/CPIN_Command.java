/*
 * Recognises a CPIN status reply and reports it as a PIN_STATE event without extracting anything
 * from it.
 */
package dorneza.at_command.list;

import dorneza.at_command.BaseATCommand;
import dorneza.received_command.ReceivedCommandType;

public class CPIN_Command extends BaseATCommand {



    public CPIN_Command() {
    }

    @Override
    public ReceivedCommandType getReceivedCommandType() {

        return ReceivedCommandType.PIN_STATE;
    }

    @Override
    public String getRegExp() {
        return "CPIN:[\\s]*[A-Za-z ]+";
    }


    @Override
    public boolean parseCommand(String text) {

        // Always succeeds, and the status text is not stored.
        return true;
    }
}
