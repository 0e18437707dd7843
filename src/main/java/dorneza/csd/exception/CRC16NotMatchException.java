/*
 * Checked exception for a CRC16 that differs from the expected one; one constructor reports both
 * checksums as byte arrays, the other as 16-bit values.
 */
package dorneza.csd.exception;

import java.util.Arrays;

public class CRC16NotMatchException extends Exception {
	private static String getExceptionMessage(byte[] exceptedCRCBytes, byte[] realCRCBytes) {
		return "Excepted: " + Arrays.toString(exceptedCRCBytes) + " but was" + Arrays.toString(realCRCBytes);
	}
	
	public CRC16NotMatchException(byte[] exceptedCRCBytes, byte[] realCRCBytes) {
		super(getExceptionMessage(exceptedCRCBytes, realCRCBytes));
	}

	public CRC16NotMatchException(char expectedCRC16, char realCRC16) {
		// The int casts print the checksums as numbers, not as characters.
		super("expected " + (int)expectedCRC16 + " but was" + (int)realCRC16);
	}
}
