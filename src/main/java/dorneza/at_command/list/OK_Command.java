/*
 * Recognises an OK reply and reports it as an OK event. parseCommand always returns true because
 * nothing is extracted.
 */
package dorneza.at_command.list;

import dorneza.at_command.BaseATCommand;
import dorneza.received_command.ReceivedCommandType;

public class OK_Command extends BaseATCommand {


    public OK_Command()
    {
    }

    @Override
    public String getRegExp() {
        return "OK";
    }

    @Override
    public boolean parseCommand(String text) {
        return true;
    }

    @Override
    public ReceivedCommandType getReceivedCommandType() {

        return ReceivedCommandType.OK;
    }
}
