package dorneza.received_command;

import dorneza.at_commands.ModemAnswers;

public class ReceivedCommandParser {
    public static ReceivedCommand parse(String value, ReceivedCommand previousParserCommand) {
        // Exact, case-sensitive match; a trailing CR or space makes the line unknown.
        if (value.equals(ModemAnswers.CONNECT_9600)) {
            return ReceivedCommandFactory.getConnectedCSDCommand();
        }

        // CMGL lines are not handled yet and fall through to unknown
        if (value.contains(ModemAnswers.CMGL)) {

        }

        return ReceivedCommandFactory.getUnknownCommand(value);
    }
}
