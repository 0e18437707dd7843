/*
 * Splits raw modem output into recognised response objects. parseTextToResult makes repeated
 * passes over the text. In each pass every candidate is tried through hasInText, and each match is
 * cut out of the text and appended to the result. Passes continue until one finds nothing, so a
 * second occurrence of a type with different text, such as 'CMGF: 0' and then 'CMGF: 1', is caught
 * on a later pass. What remains, minus plus signs and line breaks, is returned as leftover text
 * next to the commands in the order they were found.
 */
package dorneza.at_command;

import dorneza.at_command.list.ATE_Command;
import dorneza.at_command.list.ATF_Command;
import dorneza.at_command.list.ATI_Command;
import dorneza.at_command.list.CBST_Command;
import dorneza.at_command.list.CCID_Command;
import dorneza.at_command.list.CLIP_Command;
import dorneza.at_command.list.CMEError_Command;
import dorneza.at_command.list.CMGF_Command;
import dorneza.at_command.list.CMGL_Command;
import dorneza.at_command.list.CMSError_Command;
import dorneza.at_command.list.CMTI_Command;
import dorneza.at_command.list.CPIN_Command;
import dorneza.at_command.list.CPMS_Command;
import dorneza.at_command.list.CRC_Command;
import dorneza.at_command.list.CREG_Command;
import dorneza.at_command.list.CRING_Command;
import dorneza.at_command.list.CSQ_Command;
import dorneza.at_command.list.ERROR_Command;
import dorneza.at_command.list.NoCarrier_Command;
import dorneza.at_command.list.OK_Command;
import dorneza.at_command.list.SIM_Command;
import dorneza.at_command.list.format.CBST_FormatCommand;
import dorneza.at_command.list.format.CMGF_FormatCommand;
import dorneza.at_command.list.format.CMGL_FormatCommand;
import dorneza.at_command.list.format.CPMS_FormatCommand;
import dorneza.at_command.list.format.CRC_FormatCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ATCommandParser {

	/**
	 * Compiles the command's regex, takes the first match, and hands only that matched substring
	 * to parseCommand, not the whole text. On success the match becomes the command's full text.
	 * No match and a rejected parse both throw, which the caller treats as the command being
	 * absent.
	 */
	private static IATCommand hasInText(String text, BaseATCommand command)
			throws CommandNotFoundException {
		
		Pattern pattern = Pattern.compile(command.getRegExp());
		Matcher matcher = pattern.matcher(text);
		if (matcher.find()) {
			String found = matcher.group(0);
			if (command.parseCommand(found)) {
				command.setFullText(found);
				return command;
			}
		}

		throw new CommandNotFoundException(command);
	}

	public static ParseResult parseTextToResult(String text) {
		List<IATCommand> foundCommands = new ArrayList<>();
		boolean hasAnyCommand = true;
		// repeat until no known command is found in the remaining text
		while (hasAnyCommand) {
			hasAnyCommand = false;

			// createCommandList runs once per pass and builds fresh instances, so each found
			// command is a separate object that later matches cannot overwrite. List order decides
			// which type claims shared text first.
			for (IATCommand cmd : createCommandList()) {
				try {
					IATCommand foundCommand = hasInText(text,
							(BaseATCommand) cmd);
					String fullText = foundCommand.getFullText();
					// String.replace removes every occurrence of the matched text, not just the
					// first. For '+CMGF: 1\r\n+CMGF: 1', 'CMGF: 1' is found once and both copies
					// are cut, leaving '+\r\n+' and a single CMGF_Command.
					text = text.replace(fullText, "");
					foundCommands.add(foundCommand);
					hasAnyCommand = true;
				} catch (CommandNotFoundException e) {

				}
			}
		}

		// Patterns such as 'CMGF:' start at the keyword, so the plus signs before them stay
		// behind. These signs and all CR and LF characters are stripped here, so '+\r\n+' ends as
		// an empty string.
		text = text.replaceAll("\\++", "");
		text = text.replaceAll("\n", "");
		text = text.replaceAll("\r", "");

		return new ParseResult(text, foundCommands);
	}

	/**
	 * Same parse, with the leftover text discarded.
	 */
	public static List<IATCommand> parseText(String text) {
		return parseTextToResult(text).getParsedCommands();
	}

	private static List<IATCommand> createCommandList() {
		List<IATCommand> allCommands = new ArrayList<>();
		allCommands.add(new CCID_Command());
		allCommands.add(new CREG_Command());
		allCommands.add(new CPMS_Command());
		allCommands.add(new CSQ_Command());
		allCommands.add(new CMGL_Command());
		allCommands.add(new CLIP_Command());
		allCommands.add(new OK_Command());
		allCommands.add(new CMSError_Command());
		allCommands.add(new CMEError_Command());
		allCommands.add(new ERROR_Command());
		allCommands.add(new SIM_Command());
		allCommands.add(new ATI_Command());
		allCommands.add(new CPIN_Command());
		allCommands.add(new ATF_Command());
		allCommands.add(new ATE_Command());
		allCommands.add(new CBST_Command());
		allCommands.add(new CMTI_Command());
		allCommands.add(new CRING_Command());
		allCommands.add(new CRC_Command());
		allCommands.add(new CMGF_Command());
		allCommands.add(new NoCarrier_Command());
		allCommands.add(new CMGF_FormatCommand());
		allCommands.add(new CMGL_FormatCommand());
		allCommands.add(new CRC_FormatCommand());
		allCommands.add(new CBST_FormatCommand());
		allCommands.add(new CPMS_FormatCommand());

		return allCommands;
	}

}
