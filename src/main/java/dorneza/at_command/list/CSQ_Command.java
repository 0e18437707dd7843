/*
 * Recognises a CSQ signal report, reported as SIGNAL_QUALITY, and stores its quality and error
 * rate for getQuality and getErrorRate. Both values start at 0.
 */
package dorneza.at_command.list;

import dorneza.at_command.BaseATCommand;
import dorneza.received_command.ReceivedCommandType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CSQ_Command extends BaseATCommand {

    int quality = 0;

    int errorRate = 0;


    /**
     * Requires two comma-separated numbers. parseCommand matches this pattern rather than
     * getRegExp, so "+CSQ: 17,99" gives quality 17 and errorRate 99.
     */
    private static final String INNER_REG_EXP = "([0-9]+),([0-9]+)";
    public CSQ_Command()
    {
    }

    @Override
    public String getRegExp() {
        return "CSQ: ([0-9,]+)";
    }

    @Override
    public boolean parseCommand(String text) {

        Pattern pattern = Pattern.compile(INNER_REG_EXP);
        Matcher matcher = pattern.matcher(text);
        if (matcher.find())
        {

            if (matcher.groupCount() == 0) {
                return false;
            }

            String qualityText = matcher.group(1);

            try {
                // A quality value too large for an int fails the whole parse with false.
                quality = Integer.parseInt(qualityText);
            } catch (NumberFormatException ex) {
                return false;
            }


            if ( matcher.groupCount() >= 2) {
                String errorRateText = matcher.group(2);

                try {

                    // An error rate that fails to parse is ignored: errorRate keeps its previous
                    // value and the method still returns true.
                    errorRate = Integer.parseInt(errorRateText);
                } catch (NumberFormatException ex) {
                }

            }

            return true;
        }

        return false;
    }

    @Override
    public ReceivedCommandType getReceivedCommandType() {

        return ReceivedCommandType.SIGNAL_QUALITY;
    }

    public int getQuality() {

        return quality;
    }

    public int getErrorRate() {

        return errorRate;
    }
}
