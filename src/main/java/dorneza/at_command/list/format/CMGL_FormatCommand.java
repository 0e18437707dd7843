/*
 * Matches a CMGL format reply; letters, hyphens and double quotes are also allowed inside.
 */
package dorneza.at_command.list.format;

public class CMGL_FormatCommand extends BaseFormatCommand{

    @Override
    public String getRegExp() {
        return "CMGL: \\([()0-9, A-Za-z-\"]+\\)";
    }
 
}
