/*
 * Accumulates raw incoming bytes and cuts framed packages out of them. addCSDData appends bytes
 * under a lock and refreshes a map of frame-byte positions, then echoes the bytes to standard
 * output and appends them to a file. hasNextCSDPackage and getNextCSDPackage scan that map in
 * position order for a start byte directly followed by an end byte. The bytes between them are
 * returned, the whole frame is removed, and the map is rebuilt. Every list and map change happens
 * under the one lock object.
 */
package dorneza.csd;

import dorneza.io.FileSaver;
import dorneza.logger.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CSDByteBuffer {

    private List<Byte> byteList = new ArrayList<>();
    private PackageLimitMap packageLimitsMap = new PackageLimitMap();

    private final Object lock = new Object();

    public int getBufferSize(){
        return byteList.size();
    }

    public void addCSDData(byte[] data){

        synchronized (lock) {
            for (byte newByte : data) {
                byteList.add(newByte);
            }
            updateLimitsMap();
        }

        // Printing and file saving run outside the lock; a failed file write is only logged, and
        // the bytes stay buffered.
        printNewCSD(data);

        try{
            FileSaver.appendToCSDDataFile(data);
        }catch (IOException ex){
            Log.log("CSDByteBuffer","addCSDData").error(ex,ex);
        }
    }

    private void updateLimitsMap(){
        synchronized (lock) {
            packageLimitsMap.update(byteList);
        }
    }

    private static void printNewCSD(byte[] data){
        System.out.println("======================\n");
        for (byte symbol : data) {
            System.out.print(symbol);
            System.out.print(' ');
        }
        System.out.println("\n======================\n");
    }

    public boolean hasNextCSDPackage(){

        synchronized (lock) {
            // A complete frame needs two entries, so zero or one cannot match.
            if(packageLimitsMap.size()<=1) return false;

            byte lastLimitByte = -1;
            for (Map.Entry<Integer, Byte> entry : packageLimitsMap.getSortedEntry()) {
                Byte value = entry.getValue();
                // Only an end byte whose previous entry is a start byte counts; of two start bytes
                // in a row the earlier is passed over.
                if(value == CSDPacker.END_PACKAGE_BYTE && lastLimitByte==CSDPacker.START_PACKAGE_BYTE){
                    return true;
                }
                lastLimitByte = value;
            }

            return false;
        }
    }

    private byte[] extractBytes(int startPosition,int endPosition){

        List<Byte> subList = byteList.subList(startPosition,endPosition);
        return DataTypesConverter.listOfBytesToByteArray(subList);
    }

    private boolean removeBytes(int startPosition,int endPosition){
        synchronized (lock) {

            // Builds a new list instead of changing the sublist views, then rebuilds the map so
            // its positions fit the shortened list.
            List<Byte> newList = new ArrayList<>();
            List<Byte> before = byteList.subList(0, startPosition);
            List<Byte> after = byteList.subList(endPosition, byteList.size());
            newList.addAll(before);
            newList.addAll(after);
            byteList = newList;

            updateLimitsMap();
        }

        return true;
    }

    public byte[] getNextCSDPackage(){
        synchronized (lock) {

            Map.Entry<Integer, Byte> lastLimitByteEntry = null;
            for (Map.Entry<Integer, Byte> entry : packageLimitsMap.getSortedEntry()) {
                Byte value = entry.getValue();
                if(value == CSDPacker.END_PACKAGE_BYTE
                        && lastLimitByteEntry!=null
                        && lastLimitByteEntry.getValue() == CSDPacker.START_PACKAGE_BYTE){

                    Integer startPosition = lastLimitByteEntry.getKey();
                    Integer endPackagePosition = entry.getKey();

                    byte[] extractBytes;
                    try {
                        // Extraction must come before removal, since it reads from the list that
                        // removeBytes replaces; [5,126,65,66,127,9] with entries {1:126, 4:127}
                        // yields [65,66] and leaves [5,9].
                        extractBytes = extractBytes(startPosition + 1, endPackagePosition);
                    }catch (Exception e){
                        printWrongPackageStructure(startPosition, endPackagePosition);
                        throw e;
                    }

                    removeBytes(startPosition, endPackagePosition + 1);
                    return extractBytes;
                }
                lastLimitByteEntry = entry;
            }

            // An empty array means no complete frame is buffered yet.
            return new byte[0];
        }
    }

    private void printWrongPackageStructure(int startPosition, int endPackagePosition){
        System.out.println("byteList");

        String byteListString = byteList.stream().map(it -> "#" + (int) DataTypesConverter.byteToUnsigned(it)).collect(Collectors.joining(",\t"));

        System.out.println(byteListString);
        Log.log("CSDByteBuffer","printWrongPackageStructure").info("byteList: "+byteListString);

        packageLimitsMap.printLimitMap();
    }
}
