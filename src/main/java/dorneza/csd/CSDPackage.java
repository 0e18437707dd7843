/*
 * Represents one text message sent as a framed package with a two-byte CRC. pack builds start
 * byte, escaped text, escaped CRC bytes and end byte through CSDPacker. createPackage reverses
 * this through CSDUnpacker, checks the CRC and returns a package marked correct. The one-argument
 * constructor computes the CRC from the text and sets isCorrect from whether the text ends in the
 * end byte.
 */
package dorneza.csd;

import dorneza.csd.exception.CRC16NotMatchException;
import dorneza.csd.exception.UnexpectedEndOfCSDPackageException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class CSDPackage {

    private String data;
    private int crc16;

    private boolean isCorrect;

    public CSDPackage(String data) {
        this.data = data;

        // Uses the platform default charset, as pack and createPackage do.
        byte[] bytes = data.getBytes();
        this.crc16 = CRC16.crc16(bytes,bytes.length);
        // For "OK", as built by createOKCSDPackage, the last byte is 'K', not 127, so isCorrect is
        // false.
        this.isCorrect = isEnded(data);
    }

    public CSDPackage(String data, int crc16, boolean isCorrect) {
        this.data = data;
        this.crc16 = crc16;
        this.isCorrect = isCorrect;
    }

    public static boolean isEnded(String receiveData){
        // Null, or text shorter than two characters, never counts as ended.
        if(receiveData==null || receiveData.length()<2) return false;

        byte[] bytes = receiveData.getBytes();

        return bytes[bytes.length-1]==CSDPacker.END_PACKAGE_BYTE;
    }

    public void printPackageStructure(){
        // Prints start byte, text bytes, CRC bytes and end byte to standard output.
        System.out.println("#################################\n");

        System.out.println((int) CSDPacker.START_PACKAGE_BYTE);
        System.out.print("[");
        for (byte symbol : data.getBytes()) {
            System.out.print(symbol+",");
        }
        System.out.print("]\n[");
        for (byte symbol : DataTypesConverter.intToByteArray(crc16)) {
            System.out.print(symbol+",");
        }
        System.out.print("]\n");
        System.out.println(CSDPacker.END_PACKAGE_BYTE);

        System.out.println("\n#################################\n");
    }

    private static void printByteArray(String name,byte[] bytes){
        System.out.println(name);
        // Breaks the listing after every ten entries.
        int counter = 10;
        for (byte symbol : bytes) {
            if(counter<=0){
                System.out.println();
                counter = 10;
            }
            System.out.print(symbol+":"+(char)symbol+"\t");
            counter --;
        }
        System.out.println();
    }

    private static void printFailedPackageInfo(byte[] fullCSDPackage, byte[] data, byte[] crc16bytes){
        System.out.println("package fail info");

        printByteArray("fullCSDPackage",fullCSDPackage);
        printByteArray("data",data);
        printByteArray("crc16bytes",crc16bytes);

        int crc16 = CRC16.crc16(data);
        byte[] lowest2BytesOfCRC = DataTypesConverter.getLowest2BytesOfInt(crc16);

        printByteArray("calculated crc16",lowest2BytesOfCRC);
    }

    public String getData() {
        return data;
    }

    public int getCrc16() {
        return crc16;
    }

    public boolean isCorrect() {
        return isCorrect;
    }

    public byte[] pack(){

        // Text and CRC bytes are escaped separately, so no escaped CRC byte can look like a frame
        // byte; the frame bytes are added unescaped around them.
        byte[] packedMessage = CSDPacker.packMessage(data.getBytes());
        int crc16 = CRC16.crc16(data.getBytes());
        byte[] lowest2BytesOfCRC = DataTypesConverter.getLowest2BytesOfInt(crc16);
        byte[] packedCRC = CSDPacker.packMessage(lowest2BytesOfCRC);

        List<Byte> packageByteList = new ArrayList<>();

        packageByteList.add(CSDPacker.START_PACKAGE_BYTE);

        for (byte symbol : packedMessage) {
            packageByteList.add(symbol);
        }

        for (byte symbol : packedCRC) {
            packageByteList.add(symbol);
        }

        packageByteList.add(CSDPacker.END_PACKAGE_BYTE);

        return DataTypesConverter.listOfBytesToByteArray(packageByteList);
    }

    private static boolean compareCRCBytes(byte[] expected,byte[] real){

        // Arrays of different lengths never match; bytes are compared after byteToUnsigned.
        if(expected.length!=real.length) return false;

        for(int i=0;i<expected.length;i++){
            if(DataTypesConverter.byteToUnsigned(expected[i])!=DataTypesConverter.byteToUnsigned(real[i])) return false;
        }

        return true;
    }

    public static CSDPackage createPackage(byte[] fullCSDPackage)
            throws UnexpectedEndOfCSDPackageException, CRC16NotMatchException, UnsupportedEncodingException {

        // unpackMessage strips the frame and escapes; the last two bytes of the result are the
        // received CRC and the rest is the text.
        byte[] bytes = CSDUnpacker.unpackMessage(fullCSDPackage);
        byte[][] splitPackage = CSDUnpacker.splitPackage(bytes,2);
        byte[] dataByteArray = splitPackage[0];
        byte[] crcByteArray = splitPackage[1];

        String data = new String(dataByteArray);
        // The "~" removal and "}`" replacement change only the stored text; the CRC is still
        // computed over the original bytes.
        if(data.startsWith("~")) data = data.substring(1);
        data = data.replace("}`"," ");

        //crc16
        int calculatedCrc16 = CRC16.crc16(dataByteArray);

        byte[] lowest2BytesOfCRC = DataTypesConverter.getLowest2BytesOfInt(calculatedCrc16);

        // a package whose two CRC bytes differ from its data's is rejected
        if(!compareCRCBytes(lowest2BytesOfCRC,crcByteArray)) throw new CRC16NotMatchException(lowest2BytesOfCRC,crcByteArray);

        return new CSDPackage(data,calculatedCrc16,true);
    }

    public static CSDPackage createOKCSDPackage(){
        return new CSDPackage("OK");
    }
}
