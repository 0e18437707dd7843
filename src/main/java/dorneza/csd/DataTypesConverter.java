/*
 * Converts between Java primitives and big-endian byte arrays through ByteBuffer, and splits an
 * int into single bytes or byte pairs. Every int helper goes through intToByteArray, so index 0
 * always holds the most significant byte and index 3 the least significant.
 */
package dorneza.csd;

import java.nio.ByteBuffer;
import java.util.List;

public class DataTypesConverter {

	public static byte[] intToByteArray(int value) {
		// ByteBuffer uses big-endian order by default, so 258 becomes [0, 0, 1, 2].
		return ByteBuffer.allocate(Integer.BYTES).putInt(value).array();
	}

	/**
	 * Reads the first four bytes big-endian; an array shorter than four makes getInt throw
	 * BufferUnderflowException, which byteArrayToInt2 avoids by padding.
	 */
	public static Integer byteArrayToInt(byte[] bytes) {
		ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
		return byteBuffer.getInt();
	}

	public static char byteArrayToChar(byte[] bytes) {
		ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
		return byteBuffer.getChar();
	}

	public static byte[] charToByteArray(char value) {
		return ByteBuffer.allocate(Character.BYTES).putChar(value).array();
	}
	
	public static Integer byteArrayToInt2(byte[] bytes) {
		// Short arrays are left-padded with zeros, so [1, 2] becomes [0, 0, 1, 2] and yields 258;
		// longer arrays contribute only their first four bytes.
		if (bytes.length < 4) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(4);
			int dif = 4-bytes.length;
			for (int i = 0; i < dif; i++) {
				byteBuffer.put((byte) 0);				
			}
			byteBuffer.put(bytes);
			bytes = byteBuffer.array();
		}
		
	    // bytes[0] needs no mask because the shift by 24 pushes its sign bits out, while the lower
	    // bytes are masked so a byte of -1 adds 255 instead of setting every high bit.
	    return bytes[0] << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | bytes[3] & 0xff;
	}

	/**
	 * Возвращает 2 младших байта int значения 
	 * @return [0]: 3 байт, [1]: 2 байт 
	 */
	static byte[] getLowest2BytesOfInt(int value) {
		byte[] bytes = intToByteArray(value);
		// The pair comes least significant first: 0x1234 gives {0x34, 0x12}.
		return new byte[] {bytes[3], bytes[2]};
	}
	
	/**
	 * Возвращает 2 старших байта int значения 
	 * @return [0]: 0 байт, [1]: 1 байт 
	 */
	static byte[] getHighest2BytesOfInt(int value) {
		byte[] bytes = intToByteArray(value);
		return new byte[] {bytes[0], bytes[1]};
	}
	
	/** возвращает массив беззнаковых значений байтов int
	 * @return [0]:0 byte, [1]:1 byte, [2]:2 byte, [3] 3 byte  
	 * */
	static int[] getUnsignedBytesOfInt(int value) {
		byte[] bytes = intToByteArray(value);
		return new int[] {byteToUnsigned(bytes[0]), byteToUnsigned(bytes[1]), byteToUnsigned(bytes[2]), byteToUnsigned(bytes[3])};
	}
	
	/** возвращает беззнаковое целочисленное значение byte*/
	static char byteToUnsigned(byte b) {
		// Masking before the cast maps -1 to 255; the char only holds the unsigned value.
		return (char) (b & 0xFF);
	}
	
	public static byte[] listOfBytesToByteArray(List<Byte> list) {
		byte[] result = new byte[list.size()];
		for (int i = 0; i < list.size(); i++) {
			// Unboxing throws NullPointerException if the list holds a null element.
			result[i] = list.get(i);
		}
		return result;
	}
}
