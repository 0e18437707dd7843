/*
 * Recognises a caller identification line and keeps the quoted number.
 */
package dorneza.at_command.list;

import dorneza.at_command.BaseATCommand;
import dorneza.received_command.ReceivedCommandType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CLIP_Command extends BaseATCommand {
  private  String phoneNumber;
	@Override
	public String getRegExp() {
		// Only plus signs and digits may sit inside the quotes. 'CLIP: "+100",145' gives '+100',
		// while a quoted name or empty quotes do not match at all.
		return "CLIP: \"([+0-9]+)\"";
	}

	@Override
	public boolean parseCommand(String text) {
		   Pattern pattern = Pattern.compile(getRegExp());
		    Matcher matcher = pattern.matcher(text);
		    if(matcher.find()) {
		    	phoneNumber = matcher.group(1);
		    	return true;
		    }
		    return false;
	}

	@Override
	public ReceivedCommandType getReceivedCommandType() {
		return ReceivedCommandType.CALL;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
 
}
