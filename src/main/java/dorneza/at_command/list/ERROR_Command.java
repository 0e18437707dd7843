/*
 * Recognises a bare ERROR reply and reports it as an ERROR event. There is no payload to extract,
 * so parseCommand always succeeds and stores nothing.
 */
package dorneza.at_command.list;

import dorneza.at_command.BaseATCommand;
import dorneza.received_command.ReceivedCommandType;

public class ERROR_Command extends BaseATCommand {


    public ERROR_Command()
    {

    }

    @Override
    public String getRegExp() {
        return "ERROR";
    }

    @Override
    public boolean parseCommand(String text) {

        return true;
    }

    @Override
    public ReceivedCommandType getReceivedCommandType() {

        return ReceivedCommandType.ERROR;
    }
}
