/*
 * Recognises a CME ERROR reply and keeps its numeric code, and getDescriptionByCode turns such a
 * code into readable text. A caller parses first and, on success, passes getErrorCode to the
 * lookup. For example, '+CME ERROR: 10' gives 10 and then 'SIM not inserted'.
 */
package dorneza.at_command.list;

import dorneza.at_command.BaseATCommand;
import dorneza.received_command.ReceivedCommandType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CMEError_Command extends BaseATCommand {
	/**
	 * Stays 0 until a successful parse, and the table maps 0 to 'Phone failure', so read it only
	 * after parseCommand returns true.
	 */
	private int errorCode;

	@Override
	public ReceivedCommandType getReceivedCommandType() {
		return ReceivedCommandType.CMS_ERROR;
	}

	@Override
	public String getRegExp() {
		// The code is optional in the pattern, and the whitespace class includes line breaks. 'CME
		// ERROR:\r\n5' captures the 5 from the next line, while 'CME ERROR: OK' captures an empty
		// string.
		return "CME ERROR:[\\s]*([0-9]*)";
	}

	@Override
	public boolean parseCommand(String text) {
		Pattern pattern = Pattern.compile(getRegExp());
		Matcher matcher = pattern.matcher(text);
		if (matcher.find()) {
			String errorCodeText = matcher.group(1);
			// An empty code, or one beyond int range such as '99999999999', makes parseInt throw.
			// The parse then fails, and the parser does not report this command for that text.
			try {
				this.errorCode = Integer.parseInt(errorCodeText);
			} catch (Exception ex) {
				return false;
			}
			return true;
		}
		return false;
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	public static String getDescriptionByCode(int code) {
		// Static lookup over the listed codes, so it can describe a code from any source, not only
		// a parsed instance. Unlisted values fall through to the default.
		switch (code) {
		case 0:
			return "Phone failure";

		case 1:
			return "No connection to phone";

		case 2:
			return "Phone adapter link reserved";

		case 3:
			return "Operation not allowed";

		case 4:
			return "Operation not supported";

		case 5:
			return "PH_SIM PIN required";

		case 6:
			return "PH_FSIM PIN required";

		case 7:
			return "PH_FSIM PUK required";

		case 10:
			return "SIM not inserted";

		case 11:
			return "SIM PIN required";

		case 12:
			return "SIM PUK required";

		case 13:
			return "SIM failure";

		case 14:
			return "SIM busy";

		case 15:
			return "SIM wrong";

		case 16:
			return "Incorrect password";

		case 17:
			return "SIM PIN2 required";

		case 18:
			return "SIM PUK2 required";

		case 20:
			return "Memory full";

		case 21:
			return "Invalid index";

		case 22:
			return "Not found";

		case 23:
			return "Memory failure";

		case 24:
			return "Text string too long";

		case 25:
			return "Invalid characters in text string";

		case 26:
			return "Dial string too long";

		case 27:
			return "Invalid characters in dial string";

		case 30:
			return "No network service";

		case 31:
			return "Network timeout";

		case 32:
			return "Network not allowed, emergency calls only";

		case 40:
			return "Network personalization PIN required";

		case 41:
			return "Network personalization PUK required";

		case 42:
			return "Network subset personalization PIN required";

		case 43:
			return "Network subset personalization PUK required";

		case 44:
			return "Service provider personalization PIN required";

		case 45:
			return "Service provider personalization PUK required";

		case 46:
			return "Corporate personalization PIN required";

		case 47:
			return "Corporate personalization PUK required";

		case 48:
			return "PH-SIM PUK required";

		case 100:
			return "Unknown error";

		case 103:
			return "Illegal MS";

		case 106:
			return "Illegal ME";

		case 107:
			return "GPRS services not allowed";

		case 111:
			return "PLMN not allowed";

		case 112:
			return "Location area not allowed";

		case 113:
			return "Roaming not allowed in this location area";

		case 126:
			return "Operation temporary not allowed";

		case 132:
			return "Service operation not supported";

		case 133:
			return "Requested service option not subscribed";

		case 134:
			return "Service option temporary out of order";

		case 148:
			return "Unspecified GPRS error";

		case 149:
			return "PDP authentication failure";

		case 150:
			return "Invalid mobile class";

		case 256:
			return "Operation temporarily not allowed";

		case 257:
			return "Call barred";

		case 258:
			return "Phone is busy";

		case 259:
			return "User abort";

		case 260:
			return "Invalid dial string";

		case 261:
			return "SS not executed";

		case 262:
			return "SIM Blocked";

		case 263:
			return "Invalid block";

		case 772:
			return "SIM powered down";

		// Gaps in the table land here: 8 gives 'unknown code:8', with no space.
		default:
			return "unknown code:"+code;


		}
	}

}
