/*
 * Holds, for the whole process, the 50 most recent exceptions that could not be logged, dropping
 * the oldest first; the instance is created lazily through a holder class.
 */
package dorneza.logger;

import java.util.LinkedList;
import java.util.List;

public class UnsavesExceptionLogs {
    
    private static final int MAX_EXCEPTION_SIZE = 50;

    private UnsavesExceptionLogs() {
    }
    
    public static UnsavesExceptionLogs getInstance() {
        return UnsavesExceptionLogsHolder.INSTANCE;
    }
    
    private static class UnsavesExceptionLogsHolder {
        private static final UnsavesExceptionLogs INSTANCE = new UnsavesExceptionLogs();
    }
    
    private LinkedList<Exception> unsavedExceptions = new LinkedList<>();
    
    public void addException(Exception e) {
        // Trimming happens before the add, so room is left for the new entry.
        while (unsavedExceptions.size() >= MAX_EXCEPTION_SIZE) {
            unsavedExceptions.poll();
        }
        unsavedExceptions.add(e);        
    }
    
    /**
     * Returns the live list, not a copy, so callers see later additions and any change they make
     * affects the stored list.
     */
    public List<Exception> getExceptions() {
        return unsavedExceptions;
    }
   
    
}
