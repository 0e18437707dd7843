/*
 * Matches a CMGF format reply: parenthesised digits, commas, spaces and parentheses.
 */
package dorneza.at_command.list.format;

public class CMGF_FormatCommand extends BaseFormatCommand {

    @Override
    public String getRegExp() {
        return "CMGF: \\([()0-9, ]+\\)";
    }
}
