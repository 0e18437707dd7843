/*
 * Appends raw CSD bytes to csdData.txt in the working directory, as decimal numbers each followed
 * by a space.
 */
package dorneza.io;

import java.io.FileWriter;
import java.io.IOException;

public class FileSaver {

    private static final String CSD_DATA_FILE_NAME = "csdData.txt";

    public static void appendToCSDDataFile(byte[] bytes) throws IOException {
        try (FileWriter fw = new FileWriter(CSD_DATA_FILE_NAME, true)) {
            for (byte b : bytes) {
                // Java bytes are signed, so 0xFF is written as -1 rather than 255.
                fw.write(Integer.toString(b));
                fw.write(' ');
            }
        }
    }
    
  

}
