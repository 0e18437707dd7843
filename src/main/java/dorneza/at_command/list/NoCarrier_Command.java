/*
 * Recognises a NO CARRIER reply and reports it as CALL_END. The reply carries no data, so
 * parseCommand always returns true without storing anything.
 */
package dorneza.at_command.list;

import dorneza.at_command.BaseATCommand;
import dorneza.received_command.ReceivedCommandType;

public class NoCarrier_Command extends BaseATCommand {


    public NoCarrier_Command()
    {
    }

    @Override
    public ReceivedCommandType getReceivedCommandType() {

        return ReceivedCommandType.CALL_END;
    }

    @Override
    public String getRegExp() {
        return "NO CARRIER";
    }

    @Override
    public boolean parseCommand(String text) {

        return true;
    }
}
