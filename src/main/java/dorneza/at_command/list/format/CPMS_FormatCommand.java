/*
 * Matches a CPMS format reply: parenthesised letters, commas, double quotes and parentheses only.
 */
package dorneza.at_command.list.format;

public class CPMS_FormatCommand extends BaseFormatCommand {

    @Override
    public String getRegExp() {
        return "CPMS: \\([a-zA-Z,\\\"()]+\\)";
    }

}
