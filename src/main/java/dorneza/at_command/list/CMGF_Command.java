/*
 * Reads the message format setting from a CMGF reply. Per the helpers, 0 is the PDU regime and 1
 * is the text regime.
 */
package dorneza.at_command.list;

import dorneza.at_command.BaseATCommand;
import dorneza.received_command.ReceivedCommandType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CMGF_Command extends BaseATCommand {
	private int regime;

	@Override
	public ReceivedCommandType getReceivedCommandType() {
		return ReceivedCommandType.SERVICE;
	}

	@Override
	public String getRegExp() {
		// Only 0 or 1 can be captured, so parseInt cannot fail, and 'CMGF: 2' does not match.
		// Before any parse regime is 0, so isPDURegime already reports true.
		return "CMGF:[\\s]*(0|1)";
	}

	@Override
	public boolean parseCommand(String text) {
		Pattern pattern = Pattern.compile(getRegExp());
		Matcher matcher = pattern.matcher(text);
		if (matcher.find()) {
			String regimeText = matcher.group(1);
			try {
				this.regime = Integer.parseInt(regimeText);
			} catch (Exception ex) {
				return true;
			}
			return true;
		}
		return false;
	}

	public int getRegime() {
		return regime;
	}

	public boolean isPDURegime() {
		return regime == 0;
	}

	public boolean isTextRegime() {
		return regime == 1;
	}
}
