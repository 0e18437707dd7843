package dorneza.at_command.list;

import dorneza.at_command.BaseATCommand;
import dorneza.received_command.ReceivedCommandType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CGSN_Command extends BaseATCommand {
	private String imei = "";

	@Override
	public ReceivedCommandType getReceivedCommandType() {
		return ReceivedCommandType.IMEI;
	}

	@Override
	public String getRegExp() {
		// A 15-digit IMEI, or the 16 characters of an IMEISV. find has no word boundary, so a
		// longer run yields its first 16.
		return "CGSN: ([0-9a-fA-F]{15,16})";
	}

	@Override
	public boolean parseCommand(String text) {
		Pattern pattern = Pattern.compile(getRegExp());
		Matcher matcher = pattern.matcher(text);
		if (matcher.find()) {
			imei = matcher.group(1);
			return true;
		}
		return false;
	}

}
