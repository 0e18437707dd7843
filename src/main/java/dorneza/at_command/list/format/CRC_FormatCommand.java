/*
 * Matches a CRC format reply: parenthesised digits, commas, spaces and parentheses.
 */
package dorneza.at_command.list.format;

public class CRC_FormatCommand extends BaseFormatCommand {

    @Override
    public String getRegExp() {
        return "CRC: \\([()0-9, ]+\\)";
    }

}
