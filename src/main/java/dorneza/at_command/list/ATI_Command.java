/*
 * Recognises a fixed modem identification banner followed by letters, digits and spaces as a
 * service response. The match stops at a line break, and every match is accepted unparsed.
 */
package dorneza.at_command.list;

import dorneza.at_command.BaseATCommand;
import dorneza.received_command.ReceivedCommandType;

public class ATI_Command extends BaseATCommand {

	@Override
	public ReceivedCommandType getReceivedCommandType() {
		return ReceivedCommandType.SERVICE;
	}

	@Override
	public String getRegExp() {

		return "WAVECOM MODEM MULTIBAND [0-9A-Za-z ]+";
	}

	@Override
	public boolean parseCommand(String text) {
		return true;
	}

}
