/*
 * Recognises a CCID reply and keeps its identifier, logging each one found. The parser hands over
 * the matched text, and group 1 of the same pattern becomes getCCID. The static hasInText only
 * tests for presence and keeps nothing.
 */
package dorneza.at_command.list;

import dorneza.at_command.BaseATCommand;
import dorneza.logger.Log;
import dorneza.received_command.ReceivedCommandType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CCID_Command extends BaseATCommand {

	private String CCID = null;

	// accepts both "+CCID: 8970..." and "CCID:8970..." forms

	private static final int MajorIndustryIdentifier = 89;
	private static final int CountryCode = 70;
	private static final String ICCID_PREFIX = "8970";
	
	@Override
	public String getRegExp() {

		// [CCID:]* is a character class, so it matches any run of C, I, D and colons, or none at
		// all; a bare number starting with the prefix matches too. Group 1 is ICCID_PREFIX plus 10
		// to 16 hex characters, without the optional quotes.
		return "[CCID:]*[\\s]?[\"]?("+ICCID_PREFIX+"([0-9a-fA-F]{10,16}))[\"]?";
	}

	public static boolean hasInText(String text) {
		CCID_Command ccidCommand = new CCID_Command();
		Pattern pattern = Pattern.compile(ccidCommand.getRegExp());
		Matcher matcher = pattern.matcher(text);
		return matcher.find();
	}

	public String getCCID() {
		return CCID;
	}

	@Override
	public boolean parseCommand(String text) {
		Pattern pattern = Pattern.compile(getRegExp());
		Matcher matcher = pattern.matcher(text);
		if(matcher.find()) {
			String foundCCID  = matcher.group(1);
			Log.log("gsmModemDriver", "CCID_Command").info("got ccid: "+foundCCID);
			CCID = foundCCID;
			return true;
		}
		return false;
	}

	@Override
	public void clear() {
		super.clear();
		CCID = "";
	}

	@Override
	public ReceivedCommandType getReceivedCommandType() {
		return ReceivedCommandType.CCID;
	}

}
