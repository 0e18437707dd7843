/*
 * Computes a 16-bit CRC over bytes, strings or Integer arrays with the reflected polynomial 0xA001
 * and start value 0xFFFF, as in CRC-16/MODBUS, then swaps the two result bytes. checkIsPK4Package
 * uses the Integer form to check the two trailing elements of a package against the rest.
 */
package dorneza.csd;

import java.util.Arrays;

public class CRC16 {

    static int crc16(String buffer)
    {
        // The bytes come from the platform default charset, so the same text can give a different
        // CRC under another charset.
        byte[] bytes = buffer.getBytes();
        return crc16(bytes,bytes.length);
    }

    static char crc16(byte[] buffer)
    {

        return crc16(buffer, buffer.length);
    }

    static char crc16(byte[] buffer, int count)
    {
        int counter = 0;

        char crc = 0xFFFF;

        byte i;

        // Processes exactly count bytes from the start of buffer; the inner do-while runs eight
        // times, once per bit.
        while(--count>=0)
        {
            byte bufferValue = buffer[counter++];
            char unsignedValue = DataTypesConverter.byteToUnsigned(bufferValue);
            crc = (char) (crc ^ unsignedValue);

            i = 8;

            do
            {

                int modif = crc & 0x0001;

                if(modif>0)
                {
                    crc = (char) ((crc >> 1) ^ 0xA001);
                } else
                {
                    crc = (char) (crc >> 1);
                }

            }while(--i>0);
        }

        // Swaps high and low byte, e.g. 0x1234 becomes 0x3412; the char cast drops bits shifted
        // above 16.
        crc = (char) ((crc >> 8) ^ (crc << 8));

        return crc;
    }

    static Integer crc16(Integer[] buffer, int count)
    {
        Integer counter = 0;

        Integer crc = 0xFFFF;

        Integer i;

        while(--count>=0)
        {
            Integer bufferValue = buffer[counter++];
            crc = crc ^ bufferValue;

            i = 8;

            do {

                int modif = crc & 0x0001;

                if (modif > 0) {
                    crc = (crc >> 1) ^ 0xA001;
                } else {
                    crc = (crc >> 1);
                }

            } while (--i > 0);
        }

        //mask 16 bits
        crc = crc & 0xFFFF;

        crc = ((crc >> 8) ^ (crc << 8));

        //mask 16 bits
        crc = crc & 0xFFFF;

        return crc;
    }

    public static boolean checkIsPK4Package(Integer[] packageData){

        // Needs at least two elements; the last two are the CRC, the first read as the low byte,
        // so [.., 0x34, 0x12] gives 0x1234.
        Integer[] packageWithoutCRC = Arrays.copyOf(packageData,packageData.length-2);
        Integer[] crcBytes = Arrays.copyOfRange(packageData,packageData.length-2,packageData.length);
        int crc16 = CRC16.crc16(packageWithoutCRC,packageWithoutCRC.length);
        int receivedCrc16 = crcBytes[0] + 256*crcBytes[1];
        return receivedCrc16==crc16;
    }
}
