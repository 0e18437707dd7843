/*
 * Base for format-reply commands: subclasses report the FORMAT received type and parseCommand
 * returns true for any data unless they override it.
 */
package dorneza.at_command.list.format;

import dorneza.at_command.BaseATCommand;
import dorneza.received_command.ReceivedCommandType;

public abstract class BaseFormatCommand extends BaseATCommand {

    @Override
    public ReceivedCommandType getReceivedCommandType() {
        return ReceivedCommandType.FORMAT;
    }

    @Override
    public boolean parseCommand(String data) {
        return true;
    }
}
