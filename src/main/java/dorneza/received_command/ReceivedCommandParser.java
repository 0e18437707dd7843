package dorneza.received_command;

public class ReceivedCommandParser {
    public static ReceivedCommand parse(String value, ReceivedCommand previousParserCommand) {
        // Exact, case-sensitive match; a trailing CR or space makes the line unknown.
        if (value.equals("CONNECT 9600")) {
            return ReceivedCommandFactory.getConnectedCSDCommand();
        }

        // CMGL lines are not handled yet and fall through to unknown
        if (value.contains("CMGL:")) {

        }

        return ReceivedCommandFactory.getUnknownCommand(value);
    }
}
