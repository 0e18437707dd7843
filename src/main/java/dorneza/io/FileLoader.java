/*
 * Reads a whole file into one string in a single call, and passes any read failure up as
 * IOException.
 */
package dorneza.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileLoader {

    /**
     * Returns the whole text of the file, read as UTF-8.
     */
    public static String loadFile(File file) throws IOException {
        return Files.readString(file.toPath());
    }
}
