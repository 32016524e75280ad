/*
 * Prints OSGi log entries to standard output, one line each. Every bound LogReaderService gets
 * this listener registered, so each entry it records reaches logged, which drops entries above the
 * fixed threshold, then joins time, level label, bundle symbolic name, message and, when present,
 * service details.
 */
package synetia.log;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;

/**
 * This listener sends the system out the log messages of the OSGi middleware.
 *
 *
 */
public class ConsoleLogListener implements LogListener {

    private static final String LOG_LEVEL_INFO = "INFO ";
    private static final String LOG_LEVEL_WARN = "WARN ";
    private static final String LOG_LEVEL_ERROR = "ERROR";
    private static final String LOG_LEVEL_DEBUG = "DEBUG";
    /**
     * Ordered so that level minus one is the index; each label is five characters wide, keeping
     * the columns aligned.
     */
    private static final String[] LOG_LEVELS = new String[] { LOG_LEVEL_ERROR, LOG_LEVEL_WARN, LOG_LEVEL_INFO, LOG_LEVEL_DEBUG };
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final String filterExpression = "$synetia.*";

    private File file;

    /**
     * Fixed at 3, so ERROR (1), WARN (2) and INFO (3) are printed and DEBUG (4) is dropped.
     */
    private int logLevel = 3;


    public void bindLogReader(LogReaderService logReader) {
        logReader.addLogListener(this);
    }


    public void unbindLogReader(LogReaderService logReader) {
        logReader.removeLogListener(this);
    }


    @Override
    public void logged(LogEntry entry) {
        if (!isLoggable(entry))
            return;
        String message = formatLogTime(entry.getTime()) + " " + formatLogLevel(entry.getLevel()) + " - " +
                entry.getBundle().getSymbolicName() + " - " +
                entry.getMessage();
        // append service info if available
        if (entry.getServiceReference() != null) {
            // Identifies the service by the reference object's class name and its service.id
            // property.
            message += " - [ " + entry.getServiceReference().getClass().getName() + " (" + entry.getServiceReference().getProperty("service.id") + ") ]";
        }
        output(message);
    }

    private void output(String message) {
        System.out.println(message);
    }

    private String formatLogTime(long time) {
        return dateFormat.format(new Date(time));
    }

    private String formatLogLevel(int logLevel) {
        // note: difference between array index (starts with 0) and LogService log levels (start with 1)
        return LOG_LEVELS[--logLevel];
    }

    /**
     * Lower numbers are more severe, so an entry passes when its level does not exceed the
     * threshold.
     */
    private boolean isLoggable(LogEntry entry) {
        boolean loggable = false;
        // minimum log level
        if (entry.getLevel() <= logLevel)
            loggable = true;

        return loggable;
    }

}
