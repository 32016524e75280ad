package synetia.log;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.prefs.Preferences;

import synetia.log.pref.PreferenceConstants;

/**
 * This listener logs the messages of the OSGi middleware to
 * the workspace folder in the .metadata/.application.log file. This file is only written, if the
 * workspace folder is in the osgi instance location (i.e. executed in
 * Eclipse with -data <workspace>).
 */
public class ApplicationLogListener implements LogListener, EventHandler {

    /**
     * Values of the scope filter; only application restricts entries to bundles matching the
     * pattern.
     */
    private enum Scope {
        all, application
    }

    private static final String LOG_LEVEL_ERROR = "ERROR";
    private static final String LOG_LEVEL_WARN = "WARN ";
    private static final String LOG_LEVEL_INFO = "INFO ";
    private static final String LOG_LEVEL_DEBUG = "DEBUG";
    /**
     * Indexed by OSGi log level minus one, so ERROR=1 maps to index 0 and DEBUG=4 to index 3; a
     * level outside 1..4 throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] LOG_LEVELS = new String[] { LOG_LEVEL_ERROR, LOG_LEVEL_WARN, LOG_LEVEL_INFO, LOG_LEVEL_DEBUG };

    private final String logName = ".application.log";
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final String expression = "synetia.*";
    private final Pattern pattern = Pattern.compile(expression);


    /**
     * Highest level still written; entries with a greater level number are dropped. Overwritten in
     * activate.
     */
    private int logLevel = 3;
    private Scope scope = Scope.application;

    private File file;
    private FileWriter writer;
    private String lineSeparator = System.getProperty("line.separator");
    private boolean open = false;

    public void activate() {
        // Debug mode writes everything up to DEBUG (4), otherwise only ERROR (1), unless the preference below sets a level.
        if (Platform.inDebugMode())
            logLevel = 4;
        else
            logLevel = 1;
        // The logging preference page stores level and scope in the application node; they apply from the next start.
        Preferences prefs = InstanceScope.INSTANCE.getNode("synetia.application");
        String level = prefs.get(PreferenceConstants.PREF_LOG_LEVEL, null);
        for (int i = 0; level != null && i < LOG_LEVELS.length; i++)
            if (LOG_LEVELS[i].trim().equalsIgnoreCase(level))
                logLevel = i + 1;
        scope = Scope.valueOf(prefs.get(PreferenceConstants.PREF_SCOPE, scope.name()));

        URL workspaceLocation = Platform.getInstanceLocation().getURL();
        try {
            // Resolves to <workspace>/.metadata/.application.log using the path part of the
            // instance location URL.
            file = new File(workspaceLocation.getPath() + File.separator + ".metadata/" + logName);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            // Must run before the FileWriter is opened, because opening it without append
            // truncates the file and the previous contents would be lost.
            logRotate();
            writer = new FileWriter(file);
            // Only set after the writer exists; isLoggable and close rely on this flag, so a
            // failure above leaves logging disabled.
            open = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }




    public void deactivate() {
        close();
    }

    private void close() {
        // Makes close idempotent; it is reached from both deactivate and handleEvent.
        if (!open)
            return;
        try {
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        open = false;
    }

    public void bindLogReader(LogReaderService logReader) {
        logReader.addLogListener(this);
    }


    public void unbindLogReader(LogReaderService logReader) {
        logReader.removeLogListener(this);
    }


    @Override
    public void logged(LogEntry entry) {
        // Checked first so entries arriving before activate or after close never touch the writer.
        if (!isLoggable(entry))
            return;
        String message = formatLogTime(entry.getTime()) + " " + formatLogLevel(entry.getLevel()) + " - " +
                entry.getBundle().getSymbolicName() + " - " +
                entry.getMessage();
        // append service info if available
        if (entry.getServiceReference() != null) {
            message += " - [ " + getServiceInfo(entry) + " ]";
        }
        output(message);
    }

    /**
     * Gets some service info.
     * If the service was registered via OSGi DS, the info consists of the first object class,
     * the component id and the component name, otherwise of the class name of the
     * service reference and the service id.
     *
     *
     * @param entry The entry.
     * @return Service info.
     */
    private String getServiceInfo(LogEntry entry) {
        ServiceReference reference = entry.getServiceReference();
        String info;
        // A component.id property marks a Declarative Services component; without it only the
        // service id is shown.
        if (reference.getProperty("component.id") == null) {
            // it is a normal service
            info = reference.getClass().getName() + " (" + reference.getProperty("service.id") + ")";
        } else {
            // it is a DS
            String[] classNames = (String[]) reference.getProperty("objectClass");
            // Assumes objectClass holds at least one name; an empty array would throw here.
            info = classNames[0] + " (" + reference.getProperty("component.id") + ") \"" + reference.getProperty("component.name") + "\"";
        }
        return info;
    }

    private void output(String message) {
        try {
            writer.write(message + lineSeparator);
            // Flushed per entry so the file is current even if the process ends without close.
            writer.flush();
        } catch (IOException e) {
            System.err.println("Error writing log entry. Probably outputstream already closed.");
            System.err.println("Not logged entry: " + message);
        }
    }


    private String formatLogTime(long time) {
        return dateFormat.format(new Date(time));
    }

    private String formatLogLevel(int logLevel) {
        // note: difference between array index (starts with 0) and LogService log levels (start with 1)
        return LOG_LEVELS[--logLevel];
    }

    private boolean isLoggable(LogEntry entry) {
        // deactivated
        if (!open)
            return false;

        // level must reach minimum threshold
        if (logLevel < entry.getLevel())
            return false;
        // bundle symbolic id
        if (scope == Scope.application) {
            // The whole symbolic name must match, e.g. "synetia.log" passes but
            // "org.eclipse.ui" is dropped.
            if (!pattern.matcher(entry.getBundle().getSymbolicName()).matches())
                return false;
        }
        // everything is ok
        return true;
    }


    /**
     * Log rotation of the current log: <br/>
     * The current log file will be copied into $filename.bak. <br/>
     * <b>please be aware, that a lock on the logfile will be open!</b>
     */
    public void logRotate() {
        // An empty or missing log is not rotated, so an existing backup survives an empty session.
        if (file.exists() && file.length() > 0) {
            File backup = new File(file.getAbsolutePath() + ".bak");
            if (backup.exists()) {
                // Any earlier backup is replaced; only one generation is kept.
                backup.delete();
            }
            try {
                backup.createNewFile();
                // copy file
                FileWriter out = new FileWriter(backup);
                IOUtils.copy(new FileReader(file), out);
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void handleEvent(Event event) {
        // Any event received closes the writer; later entries are then dropped by isLoggable.
        close();
    }
}
