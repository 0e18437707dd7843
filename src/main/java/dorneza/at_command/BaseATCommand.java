/*
 * Shared base for response types: it holds the matched text, derives a display name from the class
 * name, and wraps the match as a ReceivedCommand of the subclass's type.
 */
package dorneza.at_command;

import dorneza.received_command.ReceivedCommand;
import dorneza.received_command.ReceivedCommandType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseATCommand implements IATCommand {
	private String fullText;

	/**
	 * Unlike the parser, this passes the whole text, not just the match, to parseCommand.
	 */
	public boolean parseAtCommand(String text) {
		Pattern pattern = Pattern.compile(getRegExp());
		Matcher matcher = pattern.matcher(text);
		if (matcher.find()) {

			return parseCommand(text);
		}

		return false;
	}

	public String getFullText() {
		return fullText;
	}

	public void setFullText(String fullText) {
		this.fullText = fullText;
	}

	@Override
	public String getName() {
		// Underscores are dropped, so CMGF_Command reports 'CMGFCommand'.
		return this.getClass().getSimpleName().replace("_", "");
	}

	@Override
	public void clear() {
		this.fullText = "";
	}

	@Override
	public String asString() {
		return getName() + "\t" + fullText;
	}

	public abstract ReceivedCommandType getReceivedCommandType();
	@Override
	public ReceivedCommand toReceiverCommand() {
		
		
		return new ReceivedCommand(getReceivedCommandType(), fullText, true);
	}

}
