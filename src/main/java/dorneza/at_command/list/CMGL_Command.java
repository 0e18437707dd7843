/*
 * Recognises one message-list entry and reads its index, status, name field, declared length and
 * hex PDU. parseCommand picks the layout. With a line break, the pattern separates length and PDU
 * directly. Without one, the two arrive glued, and the split is guessed by score. The entry is
 * then rejected if SMSParser cannot parse the chosen PDU.
 */
package dorneza.at_command.list;

import dorneza.at_command.BaseATCommand;
import dorneza.received_command.ReceivedCommandType;
import dorneza.sms.SMSParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CMGL_Command extends BaseATCommand {
	int index;
	int status;
	String ordinatorName;
	int lengthPDU;
	String PDU;

	private static final String ALT_REG_EXP = "CMGL:[\\s]?([\\d]*),([\\d]*),([0-9a-zA-ZА-Яа-я\"]*),([\\dA-Fa-f]+)";

	@Override
	public String getRegExp() {
		// Without a line break, group 4 simply takes the leading digits of the glued run and group
		// 5 the rest. That is why such text goes to ALT_REG_EXP instead.
		return "CMGL:[\\s]?([\\d]*),([\\d]*),([0-9a-zA-ZА-Яа-я\"]*),([\\d]*)[\\n]?([\\dA-Fa-f]+)[\\n]?";
	}

	private boolean parseCommandWithDelimetrPDU(String text) {
		Pattern pattern = Pattern.compile(getRegExp());
		Matcher matcher = pattern.matcher(text);
		if (matcher.find()) {
			int groupCount = matcher.groupCount();
			if (groupCount >= 1) {
				index = Integer.parseInt(matcher.group(1));
			}
			if (groupCount >= 2) {
				status = Integer.parseInt(matcher.group(2));
			}
			if (groupCount >= 3) {
				ordinatorName = matcher.group(3);
			}
			if (groupCount >= 4) {
				lengthPDU = Integer.parseInt(matcher.group(4));
			}
			if (groupCount >= 5) {
				PDU = matcher.group(5);
			}

			return true;
		} else {

			return false;
		}
	}

	@Override
	public boolean parseCommand(String text) {
		if (text.contains("\n")) {
			return parseCommandWithDelimetrPDU(text);

		} else {
			return parseCommandWithoutDelimetrPDU(text);
		}
	}

	private boolean parseCommandWithoutDelimetrPDU(String text) {
		Pattern pattern = Pattern.compile(ALT_REG_EXP);
		Matcher matcher = pattern.matcher(text);
		if (matcher.find()) {
			int groupCount = matcher.groupCount();
			if (groupCount >= 1) {
				index = Integer.parseInt(matcher.group(1));
			}
			if (groupCount >= 2) {
				status = Integer.parseInt(matcher.group(2));
			}
			if (groupCount >= 3) {
				ordinatorName = matcher.group(3);
			}
			if (groupCount >= 4) {
				// length and PDU are glued together; try several split points
				// and keep the one whose length ratio is closest to the typical one
				String PDUWithLen = matcher.group(4);
				int fullLen = PDUWithLen.length();
				float log10 = (float) Math.log10(fullLen);
				int order = Math.round(log10);

				this.lengthPDU = 0;
				this.PDU = "";
				String foundPDU = PDU;
				int foundLenght = lengthPDU;
				float bestPercent = 1.f;
				int startIndex = 0;
				if (lengthPDU > 1) {
					startIndex = -1;
				}

				// Candidate lengths are prefixes of order+i characters, where order is
				// round(log10(total length)). For 48 characters beginning '230', order is 2. The
				// prefix '23' leaves 46 characters: |23-46|/46 is 0.5, which scores 0.08. The
				// prefix '230' leaves 45 and scores about 3.53, so 23 wins. Prefixes containing
				// hex letters fail parseInt and are skipped.
				for (int i = startIndex; i <= 2; i++) {
					try {

						String pduLen = PDUWithLen.substring(0, order + i);
						int currentLen = Integer.parseInt(pduLen);
						String currentPDU = PDUWithLen.substring(order + i);
						float currentPercent = calcPDULenDifferent(currentLen, currentPDU.length());
						if (currentPercent < bestPercent) {
							foundPDU = currentPDU;
							foundLenght = currentLen;
							bestPercent = currentPercent;
						}
					} catch (Exception ex) {

					}
				}
				this.lengthPDU = foundLenght;
				this.PDU = foundPDU;
				try {
					// Acceptance rests on SMSParser: if it throws on the chosen PDU, the entry is
					// rejected.
					SMSParser.parseSMS(PDU);
				} catch (Exception ex) {
					return false;
				}

			}

			return true;

		} else {
			return false;
		}
	}

	/**
	 * Scores a split by how far the length-to-PDU mismatch ratio lies from 0.58; lower is better.
	 * An empty PDU divides by zero in float and gives Infinity or NaN, which never beats the
	 * starting best of 1.
	 */
	private float calcPDULenDifferent(int calcSize, int pduSize) {

		int dif = Math.abs(calcSize - pduSize);
		float percent = (1.f * dif) / pduSize;
		float typicalPercent = 0.58f;

		return Math.abs(percent - typicalPercent);
	}

	private boolean checkPDU(int calcSize, int pduSize) {
		return calcPDULenDifferent(calcSize, pduSize) < 0.1f;
	}

	@Override
	public void clear() {
		super.clear();
		PDU = "";
		index = 0;
		lengthPDU = 0;
		ordinatorName = "";
		status = 0;
	}

	/**
	 * Shows the message index instead of the matched text.
	 */
	public String asString() {
		return this.getName() + ",sms index:" + index;
	}

	public int getIndex() {
		return index;
	}

	public String getPDU() {
		return PDU;
	}

	@Override
	public ReceivedCommandType getReceivedCommandType() {
		return ReceivedCommandType.SMS;
	}

}
