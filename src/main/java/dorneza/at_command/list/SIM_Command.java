/*
 * Recognises the text SIM300 or SIM900 followed by whitespace and a version made of R, digits and
 * dots, reported as a SERVICE event. parseCommand ignores the captured parts and always returns
 * true.
 */
package dorneza.at_command.list;

import dorneza.at_command.BaseATCommand;
import dorneza.received_command.ReceivedCommandType;

public class SIM_Command extends BaseATCommand {

    public SIM_Command()
    {
    }

    @Override
    public ReceivedCommandType getReceivedCommandType() {

        return ReceivedCommandType.SERVICE;
    }

    @Override
    public String getRegExp() {
        return "SIM(300|900)[\\s]+([R0-9.]+)";
    }


    @Override
    public boolean parseCommand(String text) {

        return true;
    }
}
