/*
 * Checked signal that a command's pattern failed to match or parse.
 */
package dorneza.at_command;

public class CommandNotFoundException extends Exception {
	IATCommand command;

	public CommandNotFoundException(IATCommand command) {
		super("cannot found command" + command.getName());
	}
}
