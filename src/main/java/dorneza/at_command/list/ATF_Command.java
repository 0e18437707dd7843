/*
 * Recognises the literal text AT&F as a service response. Every match is accepted and no value is
 * extracted.
 */
package dorneza.at_command.list;

import dorneza.at_command.BaseATCommand;
import dorneza.received_command.ReceivedCommandType;

public class ATF_Command extends BaseATCommand {

	@Override
	public ReceivedCommandType getReceivedCommandType() {
		return ReceivedCommandType.SERVICE;
	}

	@Override
	public String getRegExp() {

		return "AT&F";
	}

	@Override
	public boolean parseCommand(String text) {
		return true;
	}

}
