/*
 * Builds the two ReceivedCommand shapes the parser returns: a successful CSD connect holding the
 * 9600 answer, and a failed UNKNOWN command that keeps the raw text.
 */
package dorneza.received_command;

import dorneza.at_commands.ModemAnswers;
import dorneza.received_command.states.CSDParseState;

public class ReceivedCommandFactory {
    public static ReceivedCommand getConnectedCSDCommand() {
        ReceivedCommand command = new ReceivedCommand(ReceivedCommandType.CSD, ModemAnswers.CONNECT_9600, true);
        command.setCsdParseState(CSDParseState.CSD_CONNECTED);

        return command;
    }

    public static ReceivedCommand getUnknownCommand(String value) {
        return new ReceivedCommand(ReceivedCommandType.UNKNOWN, value, false);
    }
}
