/*
 * Escapes bytes so that frame markers and other reserved values never appear inside a package.
 * Each such byte is written as the replace byte 125 followed by the byte XOR 64, which CSDUnpacker
 * reverses with the same XOR. The byte version only escapes; the Integer version also adds the
 * start and end bytes.
 */
package dorneza.csd;

import java.util.ArrayList;
import java.util.List;

public class CSDPacker {

    public static final byte START_PACKAGE_BYTE = 126;
    public static final byte END_PACKAGE_BYTE = 127;


    public static final byte REPLACE_BYTE = 125;
    private static final byte INVERT_CONSTANT = 64;

    /**
     * Applying it twice gives back the original, e.g. 126 becomes 62 and 62 becomes 126.
     */
    public static byte invert6BitSymbol(byte symbol){
        return (byte) (symbol ^ INVERT_CONSTANT);
    }

    public static byte[] packMessage(byte[] messageBytes){

        List<Byte> packedMessageBytesList = new ArrayList<>();

        for (byte messageByte : messageBytes) {
            // As byte is signed, every value from 128 to 255 is negative and is escaped, along
            // with values under 20, 43, 125, 126 and 127; 43 becomes 125, 107.
            if(messageByte>= 20
                    && messageByte!=REPLACE_BYTE
                    && messageByte!=START_PACKAGE_BYTE
                    && messageByte!=END_PACKAGE_BYTE
                    && messageByte!=0
                    && messageByte!=-1
                    &&messageByte!=43) {
                packedMessageBytesList.add(messageByte);
            }else{
                messageByte = invert6BitSymbol(messageByte);
                packedMessageBytesList.add(REPLACE_BYTE);
                packedMessageBytesList.add(messageByte);
            }
        }

        return DataTypesConverter.listOfBytesToByteArray(packedMessageBytesList);
    }

    public static Integer[] packMessage(Integer[] messageBytes){

        List<Integer> packedMessageBytesList = new ArrayList<>();

        packedMessageBytesList.add((int) START_PACKAGE_BYTE);

        for (int messageInt : messageBytes) {

            // Only the low eight bits count; 200 becomes byte -56, escapes to -120 and is stored
            // as 125, 136.
            byte messageByte = (byte)(messageInt & 0x00ff);

            if(messageByte>= 20
                    && messageByte!=REPLACE_BYTE
                    && messageByte!=START_PACKAGE_BYTE
                    && messageByte!=END_PACKAGE_BYTE
                    && messageByte!=0
                    && messageByte!=-1
                    &&messageByte!=43) {
                packedMessageBytesList.add(messageByte & 0xffff);
            }else{
                messageByte = invert6BitSymbol(messageByte);
                packedMessageBytesList.add((int)REPLACE_BYTE);
                packedMessageBytesList.add(messageByte & 0xff);
            }
        }

        packedMessageBytesList.add((int)END_PACKAGE_BYTE);

        return packedMessageBytesList.toArray(new Integer[0]);
    }
}
