/*
 * Supplies the column format string for each source line type, read from a formatlines.properties
 * resource in the synetia.ui.editor bundle when activate runs. The log service arrives through
 * bindLogService and unbindLogService, and getFormatLine returns the loaded string for a type or
 * the default line. If reading fails, the default of 100 dots stays in place and the error is
 * logged.
 */
package synetia.ui.editor;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import synetia.common.model.LineType;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.PreferenceStore;
import org.osgi.framework.Bundle;
import org.osgi.service.log.LogService;

public class FormatLineProvider {

    /**
     * Fallback for line types without an entry; replaced by the file's default key once it loads.
     */
    private String defaultFormatLine = "....................................................................................................";
    private final HashMap<LineType, String> formatStrings = new HashMap<LineType, String>();

    private LogService logger;

    public void activate() {
        load();
    }

    void bindLogService(LogService logger) {
        this.logger = logger;
    }

    void unbindLogService(LogService logger) {
        this.logger = null;
    }

    /**
     * A type present in the map is returned even when its key was missing from the file, in which
     * case PreferenceStore returned an empty string for it.
     */
    public String getFormatLine(LineType type) {
        if (formatStrings.containsKey(type)) {
            return formatStrings.get(type);
        } else {
            return defaultFormatLine;
        }
    }

    private void load() {

        PreferenceStore prefs = new PreferenceStore();

        try {

            Bundle yourBundle = Platform.getBundle("synetia.ui.editor");
            Path relativePathToBundle = new Path("/formatlines.properties");
            InputStream in = FileLocator.openStream(yourBundle, relativePathToBundle, false);

            prefs.load(in);
            in.close();

            // Copy, include and the free-form start and end lines reuse the compiler-directive
            // format.
            formatStrings.put(LineType.CompilerDirective, prefs.getString("rpg.compilerDirective"));
            formatStrings.put(LineType.Copy, prefs.getString("rpg.compilerDirective"));
            formatStrings.put(LineType.Include, prefs.getString("rpg.compilerDirective"));

            formatStrings.put(LineType.FreeFormStart, prefs.getString("rpg.compilerDirective"));
            formatStrings.put(LineType.FreeFormEnd, prefs.getString("rpg.compilerDirective"));
            formatStrings.put(LineType.Header, prefs.getString("rpg.H"));
            formatStrings.put(LineType.File, prefs.getString("rpg.F"));
            formatStrings.put(LineType.Declaration, prefs.getString("rpg.D"));
            formatStrings.put(LineType.Input, prefs.getString("rpg.I"));
            formatStrings.put(LineType.Calculation, prefs.getString("rpg.C"));
            formatStrings.put(LineType.Output, prefs.getString("rpg.O"));
            formatStrings.put(LineType.Procedure, prefs.getString("rpg.P"));

            formatStrings.put(LineType.Record, prefs.getString("dds.record"));
            formatStrings.put(LineType.RecordEntry, prefs.getString("dds.recordentry"));
            formatStrings.put(LineType.FileLevel, prefs.getString("dds.filelevel"));

            defaultFormatLine = prefs.getString("default");
        } catch (IOException ioe) {
            logger.log(LogService.LOG_ERROR, "Could not load properties for format lines.", ioe);
        } catch (NullPointerException e) {
            logger.log(LogService.LOG_ERROR, "No format lines in properties file.");
        }
    }
}
