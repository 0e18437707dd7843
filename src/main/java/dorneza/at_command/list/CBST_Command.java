/*
 * Recognises 'CBST:' followed by three comma-separated numbers, such as 'CBST: 7,0,1', as a
 * service response. None of the numbers are kept.
 */
package dorneza.at_command.list;

import dorneza.at_command.BaseATCommand;
import dorneza.received_command.ReceivedCommandType;

public class CBST_Command extends BaseATCommand {

	@Override
	public ReceivedCommandType getReceivedCommandType() {
		return ReceivedCommandType.SERVICE;
	}

	@Override
	public String getRegExp() {

		return "CBST: [0-9]+,[0-9]+,[0-9]+";
	}

	@Override
	public boolean parseCommand(String text) {
		return true;
	}

}
