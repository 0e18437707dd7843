/*
 * Matches a CBST format reply: parenthesised digits, commas, spaces, parentheses and hyphens.
 */
package dorneza.at_command.list.format;

public class CBST_FormatCommand extends BaseFormatCommand {

    @Override
    public String getRegExp() {
        return "CBST: \\([()0-9, -]+\\)";
    }
}
