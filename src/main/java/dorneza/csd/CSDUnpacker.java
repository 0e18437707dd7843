/*
 * Reverses CSDPacker's escaping and splits a decoded package into data and trailing CRC bytes. A
 * replace byte 125 means the next byte is XORed with 64 and kept as data; a replace byte at the
 * very end throws UnexpectedEndOfCSDPackageException.
 */
package dorneza.csd;

import dorneza.csd.exception.UnexpectedEndOfCSDPackageException;

import java.util.ArrayList;
import java.util.List;

public class CSDUnpacker {

    private static final int DEFAULT_LENGTH_CRC = 2;
    private static final int DEFAULT_SKIP_CRC = 0;

    public static byte[] unpackMessage(byte[] csdPackMessageBytes) throws UnexpectedEndOfCSDPackageException {

        List<Byte> unpackMessageList = new ArrayList<>();

        for(int i=0;i<csdPackMessageBytes.length;i++){

            byte messageByte = csdPackMessageBytes[i];

            // Reading stops at the first end byte and each start byte drops what was collected, so
            // only bytes between the last start and the first end are returned; with no end byte,
            // everything collected comes back.
            if(messageByte==CSDPacker.END_PACKAGE_BYTE){
                return DataTypesConverter.listOfBytesToByteArray(unpackMessageList);
            }else
            if(messageByte==CSDPacker.START_PACKAGE_BYTE){
                unpackMessageList.clear();
            }else
            if(messageByte==CSDPacker.REPLACE_BYTE) {
                if(i+1>=csdPackMessageBytes.length) throw new UnexpectedEndOfCSDPackageException();
                byte nextByte = csdPackMessageBytes[i + 1];
                byte unpackSymbol = CSDPacker.invert6BitSymbol(nextByte);
                unpackMessageList.add(unpackSymbol);
                // Skips the escaped byte so it is never read as a frame or replace byte.
                i++;
            }else {
                unpackMessageList.add(messageByte);
            }
        }

        return DataTypesConverter.listOfBytesToByteArray(unpackMessageList);
    }

    public static byte[] unpackBytes(byte[] cdsBytes) throws UnexpectedEndOfCSDPackageException {

        List<Byte> unpackMessageList = new ArrayList<>();

        for(int i = 0; i<cdsBytes.length; i++){

            byte messageByte = cdsBytes[i];

            // Unlike unpackMessage, frame bytes anywhere are dropped and reading goes on, so
            // several frames come back joined.
            if(messageByte != CSDPacker.END_PACKAGE_BYTE && messageByte != CSDPacker.START_PACKAGE_BYTE) {
                if (messageByte == CSDPacker.REPLACE_BYTE) {
                    if (i + 1 >= cdsBytes.length) throw new UnexpectedEndOfCSDPackageException();
                    byte nextByte = cdsBytes[i + 1];
                    byte unpackSymbol = CSDPacker.invert6BitSymbol(nextByte);
                    unpackMessageList.add(unpackSymbol);
                    i++;
                } else {
                    unpackMessageList.add(messageByte);
                }
            }
        }

        return DataTypesConverter.listOfBytesToByteArray(unpackMessageList);

    }

    public static byte[][] splitPackage(byte[] bytes, int lengthCRC, int skipCRC) throws UnexpectedEndOfCSDPackageException {

        int length = bytes.length;

        // Input exactly lengthCRC long gives empty data; skipCRC above lengthCRC makes the CRC
        // length negative and the allocation throws.
        if(length<lengthCRC) throw new UnexpectedEndOfCSDPackageException();

        int dataLength = length - lengthCRC;
        int finalLengthCRC = lengthCRC - skipCRC;

        byte[] data = new byte[dataLength];
        byte[] crc = new byte[finalLengthCRC];

        System.arraycopy(bytes,0,data,0,dataLength);
        // The first skipCRC bytes of the tail are dropped; 10 bytes with lengthCRC 3 and skipCRC 1
        // give data 0..6 and CRC 8..9.
        System.arraycopy(bytes,dataLength+skipCRC,crc,0,finalLengthCRC);

        return new byte[][]{data,crc};
    }

    public static byte[][] splitPackage(byte[] bytes,int lengthCRC) throws UnexpectedEndOfCSDPackageException {
        return splitPackage(bytes,lengthCRC,DEFAULT_SKIP_CRC);
    }

    public static byte[][] splitPackage(byte[] bytes) throws UnexpectedEndOfCSDPackageException {
        return splitPackage(bytes, DEFAULT_LENGTH_CRC, DEFAULT_SKIP_CRC);
    }
}
