/*
 * Pairs the unmatched leftover text with the found commands. A null leftover becomes an empty
 * string, and the caller's list is stored as is, not copied.
 */
package dorneza.at_command;

import java.util.ArrayList;
import java.util.List;

public class ParseResult {
	private String textLeft = "";
	private List<IATCommand> parsedCommands = new ArrayList<>();

	public ParseResult(String textLeft, List<IATCommand> parsedCommands) {
		this.textLeft = getTextNoNull(textLeft);
		this.parsedCommands = parsedCommands;
	}

	private static String getTextNoNull(String text) {
		if (text == null) {
			return "";
		}
		return text;
	}

	public String getTextLeft() {
		return getTextNoNull(textLeft);
	}

	public List<IATCommand> getParsedCommands() {
		return parsedCommands;
	}

}
