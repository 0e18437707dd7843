/*
 * Sets up log4j logging. initLogger sends root output to one rolling gsmModemDriver.log, and
 * createLogger gives a named logger its own rolling file with additivity off. log caches such
 * loggers by name and sets the MDC context that the %X{context} pattern prints. The settings are
 * static fields, so setters must run before loggers are created, because existing appenders keep
 * the values they were built with. rotate shifts numbered backup files by hand, and buildMessage
 * flattens multi-line text into one line.
 */
package dorneza.logger;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

public class Log {

    /**
     * Cache used by log(); the key is also the log4j logger name and the log file name.
     */
    private final static Map<String, Logger> loggerList = new ConcurrentHashMap<>(0);    

    private static boolean serverDebugMode = true;
    private static String serverDebugLogPattern = "%d [%5p] %X{context}: %m %n";
    private static String serverDebugLogPath = System.getProperty("user.dir") + File.separatorChar + "logs";
    /**
     * 64,000,000 bytes per file before rollover, with up to 3 backups kept.
     */
    private static long serverDebugMaxSize = 64000000;
    private static int serverDebugMaxIndex = 3;
    
    /**
     * Initial logger
     *
     * @throws IOException
     */
    public static void initLogger() throws IOException {
        if (serverDebugMode) {
            Layout layout = new PatternLayout(serverDebugLogPattern);
            // Existing appenders are cleared first, so calling initLogger again does not duplicate
            // output.
            Logger.getRootLogger().removeAllAppenders();
            RollingFileAppender appender = new RollingFileAppender(layout, serverDebugLogPath+File.separatorChar+"gsmModemDriver.log");
            appender.setMaximumFileSize(serverDebugMaxSize);
            appender.setMaxBackupIndex(serverDebugMaxIndex);
            appender.setEncoding("utf-8");
            Logger.getRootLogger().addAppender(appender);
            Logger.getRootLogger().setLevel(Level.ALL);
        } else {
            // Loggers that don't set their own level inherit OFF and log nothing.
            Logger.getRootLogger().setLevel(Level.OFF);
            
        }
    }

    /**
     * Create logger by classname
     *
     * @param className - class name
     * @param name - logger name
     * @return Logger
     */
    public static Logger createLogger(String className, String name) {
        String logName = serverDebugLogPath + File.separatorChar + name + ".log";
        Logger logger = Logger.getLogger(className);
        // A null name returns the plain log4j logger with its appenders left unchanged.
        if (name != null) {
            try {
                logger.removeAllAppenders();
                RollingFileAppender appender = null;
                if (serverDebugMode) {
                    Layout layout = new PatternLayout(serverDebugLogPattern);
                    appender = new RollingFileAppender(layout, logName);
                    appender.setMaximumFileSize(serverDebugMaxSize);
                    appender.setMaxBackupIndex(serverDebugMaxIndex);
                    appender.setEncoding("utf-8");
                    logger.addAppender(appender);
                    // With additivity off, these lines stay out of the root gsmModemDriver.log.
                    logger.setAdditivity(false);
                } else {
                    // In non-debug mode the root logger is switched off, which affects every
                    // logger that inherits its level, not only this one.
                    Logger.getRootLogger().setLevel(Level.OFF);
                }
            } catch (IOException ex) {
                // The appender constructor throws before setAdditivity runs, so this warning still
                // reaches the root appenders.
                logger.warn("Error create logger", ex);
                
            }
        }
        return logger;
    }

    /**
     * Create logger by object
     *
     * @param me - object whose class name names the logger
     * @param name - logger name
     * @return Logger
     */
    public static Logger createLogger(Object me, String name) {
        return createLogger(me.getClass().getName(), name);
    }
    
    /**
     * Get cached logger or create it
     *
     * @param name - logger name
     * @param context - context logger
     * @return Logger
     */
    public static Logger log(String name, String context) {
        
        // log4j's MDC is per thread, so the context tags later messages from this thread on any
        // logger; a null or empty context keeps the previous value.
        if (context != null && !context.isEmpty()) {
            MDC.put("context", context);
        }
        
        if(loggerList.containsKey(name))
            return loggerList.get(name);
        
        // On a miss, the name serves as both logger name and file name; for example,
        // log("preloader", ...) writes to preloader.log under the log path.
        Logger log = createLogger(name, name);
        loggerList.put(name, log);
     
        return log;
    }
    
    /**
     * Rotate log file when it is too big and create an empty one
     * @param name - log name
     * @throws IOException
     */
    public static void rotate(String name) throws IOException{
        
        // The name is used as given, with no ".log" added. With index 3: name.3 is deleted, then
        // .2 becomes .3, .1 becomes .2, .0 becomes .1 and name becomes .0. After that, an empty
        // name is created.
        String logName = serverDebugLogPath+File.separatorChar+name;
        long size = serverDebugMaxSize;
        long index = serverDebugMaxIndex;
        
        File f = new File(logName);
        // Files smaller than serverDebugMaxSize, or missing ones, are left untouched.
        if(f.exists() && f.length()>=size){
            f = new File(logName+"."+index);
            if(f.exists()){
                f.delete();
            }
            while((--index)>=0){
                f = new File(logName+"."+index);
                if(f.exists()){
                    f.renameTo(new File(logName+"."+(index+1)));
                }
            }
            File log = new File(logName);
            log.renameTo(new File(logName+".0"));
            log.createNewFile();
        }
    }

    public static boolean isServerDebugMode() {
        return serverDebugMode;
    }

    public static void setServerDebugMode(boolean serverDebugMode) {
        Log.serverDebugMode = serverDebugMode;
    }

    public static String getServerDebugLogPattern() {
        return serverDebugLogPattern;
    }

    public static void setServerDebugLogPattern(String serverDebugLogPattern) {
        Log.serverDebugLogPattern = serverDebugLogPattern;
    }

    public static String getServerDebugLogPath() {
        return serverDebugLogPath;
    }

    public static void setServerDebugLogPath(String serverDebugLogPath) {
        Log.serverDebugLogPath = serverDebugLogPath;
    }

    public static long getServerDebugMaxSize() {
        return serverDebugMaxSize;
    }

    public static void setServerDebugMaxSize(long serverDebugMaxSize) {
        Log.serverDebugMaxSize = serverDebugMaxSize;
    }

    public static int getServerDebugMaxIndex() {
        return serverDebugMaxIndex;
    }

    public static void setServerDebugMaxIndex(int serverDebugMaxIndex) {
        Log.serverDebugMaxIndex = serverDebugMaxIndex;
    }
    
    /**
     * Build message for log
     * 
     * @param message message
     * @return non-empty lines of the message joined by spaces
     */
    public static String buildMessage(String message){
        // Splits only on CRLF, though trim also strips a lone \n at the ends of each part. For
        // example, " a\r\n\r\n b \r\n" gives parts " a", "", " b ", then "a b". A null message
        // throws NullPointerException.
        StringBuilder builder = new StringBuilder();
        
        Arrays.asList(message.split("\r\n")).forEach(part->{
            String element = part.trim();

            if(!element.equals("")){
               builder.append(element).append(" ");
            }
        });
            
        return builder.toString().trim();
    }
}
