/*
 * Contract for a response type: a regex to locate it, parsing of a match, and conversion to a
 * ReceivedCommand.
 */
package dorneza.at_command;

import dorneza.received_command.ReceivedCommand;

public interface IATCommand {

	String getName();

	String getRegExp();

	boolean parseCommand(String text);
	
	String getFullText();
	
	void clear();
	
	String asString();
	
	ReceivedCommand toReceiverCommand();
}
