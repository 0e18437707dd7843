/*
 * Recognises a CMS ERROR reply and stores its numeric code, which getErrorCode returns after a
 * successful parseCommand.
 */
package dorneza.at_command.list;

import dorneza.at_command.BaseATCommand;
import dorneza.received_command.ReceivedCommandType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CMSError_Command extends BaseATCommand {

    private int errorCode;

    public CMSError_Command() {
    }


    @Override
    public ReceivedCommandType getReceivedCommandType() {

        return ReceivedCommandType.CMS_ERROR;
    }

    @Override
    public String getRegExp() {
        return "CMS ERROR:[\\s]*([0-9]*)";
    }


    @Override
    public boolean parseCommand(String text) {

        Pattern pattern = Pattern.compile(getRegExp());
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            String errorCodeText = matcher.group(1);
            try {

                // For "+CMS ERROR: 321" this stores 321. An empty or overflowing digit run makes
                // parseInt throw, so false is returned and errorCode keeps its earlier value,
                // which is 0 before any parse.
                errorCode = Integer.parseInt(errorCodeText);
                return true;
            } catch (Exception ex)
            {
                return false;
            }
        }
        else {
            return false;
        }
    }

    public int getErrorCode() {

        return errorCode;
    }
}
