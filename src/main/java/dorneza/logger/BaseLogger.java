/*
 * Runs a background thread that buffers log lines in a shared list and, roughly every 800 ms,
 * appends them in one batch to a dated file under logs, in folders named by DateTimeFormatUtil.
 * Subclasses supply only the file-name prefix, and producers add lines to eventList from other
 * threads. Each pass recomputes the file name, so output moves to a new day's file without a
 * restart. Write and file-creation failures are recorded in UnsavesExceptionLogs instead of being
 * thrown.
 */
package dorneza.logger;

import dorneza.util.DateTimeFormatUtil;
import dorneza.util.LogInfoUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public abstract class BaseLogger extends Thread {
    
    public static final int LOGGER_SLEEP_TIME = 800;

    private final Object lock = new Object();
    
    /**
     * Copy-on-write, so producers can append while the writer thread snapshots the list; producers
     * only add, and getJoinedAndClear removes.
     */
    protected List<String> eventList = new CopyOnWriteArrayList<>();

    protected abstract String getFilePrefix();
    
    protected static String getCurrentTime() {
        return DateTimeFormatUtil.timeFirstFormat(Calendar.getInstance());
    }
    
    /**
     * Creates the folders as a side effect, so the returned path can be written to at once.
     */
    public static String generateTodayFileName(String prefix) {
        String logFolderName = "logs" + File.separator + DateTimeFormatUtil.getYearAndMonth(Calendar.getInstance()) + File.separator + DateTimeFormatUtil.getDayAndMonth(Calendar.getInstance());
        String logFileName = prefix + "_t" + DateTimeFormatUtil.getDayAndMonth(Calendar.getInstance()) + ".txt";
        new File(logFolderName).mkdirs();
        return logFolderName + File.separator + logFileName;
    }
    
    /**
     * Opens the file in append mode on each call, and println adds a line separator after the
     * batch; failure returns false and is recorded.
     */
    protected static boolean writeToFile(File file, String text) {
        try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file.getAbsolutePath(), true)))) {
            out.println(text);
            return true;
        } catch (IOException ex) {
            UnsavesExceptionLogs.getInstance().addException(ex);
            return false;
        }
    }
    
    /**
     * Joins the lines with newlines and then removes them from the list. An empty list gives an
     * empty string.
     */
    protected static String getJoinedAndClear(List <String> lines) {
        // The snapshot fixes both the joined text and the count to remove, even while producers
        // keep appending.
        List<String> taken = new ArrayList<>(lines);
        String joinedLines = taken.stream().collect(Collectors.joining("\n"));
        // Only the lines taken are removed; lines added meanwhile stay at the end for the next
        // write.
        for (int i = 0; i < taken.size(); i++) {
            // Removing the head taken.size() times drops exactly the snapshotted lines, as long as
            // this method is the only one that removes from the list.
            lines.remove(0);
        }
        return joinedLines;
    }
    
    /**
     * Returns false for a null file or a file with no parent folder. Otherwise it creates any
     * missing folders and the empty file. On an IOException it records the error, tries
     * LogInfoUtil.tryCreateEmptyFile and still returns false.
     */
    private boolean createFile(File logFile) {
        if (logFile == null) {
            return false;
        }

        File parentFile = logFile.getParentFile();
        if (parentFile == null) {
            return false;
        }

        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }

        try {
            logFile.createNewFile();
            return true;
        } catch (IOException ex) {
            try {
                UnsavesExceptionLogs.getInstance().addException(ex);
                LogInfoUtil.tryCreateEmptyFile(logFile.getParentFile(), logFile.getName(), false);
                return false;
            } catch (Exception ex1) {
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex1);
                UnsavesExceptionLogs.getInstance().addException(ex1);
                return false;
            }
        }
    }

    @Override
    public void run() {
        // The loop ends only when the thread is interrupted during its sleep.
        while (true) {
            if (!eventList.isEmpty()) {
               // Recomputed on every pass, so a change of date switches to the new day's file.
               String fileName = generateTodayFileName(getFilePrefix());
               File fileEvents = new File(fileName);
               if (!fileEvents.exists()) {
                    try {
                        createFile(fileEvents);
                    } catch (Exception ex) {
                        Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
                        UnsavesExceptionLogs.getInstance().addException(ex);
                    }
                }
               synchronized (lock) {
                  writeToFile(fileEvents, getJoinedAndClear(eventList));
               }
            }
            try {
                Thread.sleep(LOGGER_SLEEP_TIME);
            } catch (InterruptedException ex) {
                // Returning here ends the thread, and lines still queued at that moment are not
                // written.
                return;
            }
        }
    }
    
}
