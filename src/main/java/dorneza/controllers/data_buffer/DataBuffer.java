/*
 * Holds one text value of at most 500 characters, guarded by locking on the list.
 */
package dorneza.controllers.data_buffer;

import java.util.LinkedList;
import java.util.Objects;

public class DataBuffer {
    private LinkedList<String> buffer = new LinkedList<>();
    private static final int MAX_BUFFER_SIZE = 500;

    public String getBuffer() {

        synchronized (buffer) {

            StringBuilder sb = new StringBuilder();

            buffer.stream().filter(Objects::nonNull).forEach(sb::append);

            return sb.toString();
        }
    }

    public String updateBuffer(String newText) {

        while(newText.length()>MAX_BUFFER_SIZE) newText = newText.substring(newText.length()/2);

        synchronized (buffer) {
            buffer.clear();
            buffer.add(newText);
        }
        return getBuffer();
    }
}
