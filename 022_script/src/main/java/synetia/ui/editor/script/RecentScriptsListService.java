package synetia.ui.editor.script;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.service.log.LogService;

/**
 * Keeps up to MAX_NUMBER_SCRIPTS absolute paths, newest first, mirrored to a text file in the
 * state location of this plugin.
 */
public class RecentScriptsListService {

  private final int MAX_NUMBER_SCRIPTS = 10;

  /**
   * ID of this plugin to find the state location (i.e. working directory for file operations)
   */
  private final String PLUGIN_ID = "synetia.ui.editor.script";

  private final String LIST_FILE_NAME = "recent-scripts.txt";

  private LogService logger;

  /**
   * Location where syneTia keeps files like this list
   */
  private IPath bundleStateLocation;

  private List<String> recentScripts = new ArrayList<>();

  /**
   * The state location must be set before load, because getListFile appends to it.
   */
  public void activate() {
    final Bundle bundle = Platform.getBundle(PLUGIN_ID);
    bundleStateLocation = Platform.getStateLocation(bundle);

    // load fills recentScripts itself and returns an empty list, so this addAll adds nothing.
    recentScripts.addAll(load());
  }

  public void bindLogService(final LogService logger) {
    this.logger = logger;
  }

  public void unbindLogService(final LogService logger) {
    this.logger = null;
  }

  /**
   * Removing first moves an already listed path to the front instead of listing it twice.
   */
  public void add(final String filename) {
    recentScripts.remove(filename);

    recentScripts.add(0, filename);
    // Only one entry is added at a time, so dropping the single oldest entry keeps the size at
    // most 10.
    if (recentScripts.size() > MAX_NUMBER_SCRIPTS) {
      recentScripts.remove(recentScripts.size() - 1);
    }

    // Every change is written at once, so the file always matches the list after add.
    persist();
  }

  public List<String> get() {
    return Collections.unmodifiableList(recentScripts);
  }

  /**
   * Loads the recently opened script files that still exist directly into {@link #recentScripts}.
   * 
   * @return An empty list.
   */
  private List<String> load() {
    final List<String> scripts = new ArrayList<>();

    final File file = getListFile();
    if (file.exists()) {
      try (BufferedReader br = new BufferedReader(new FileReader(file))) {
        String line;
        while ((line = br.readLine()) != null) {
          // Blank lines and paths whose file no longer exists are skipped, so deleted scripts
          // leave the list on the next start.
          if (!line.isEmpty() && new File(line).exists()) {
            recentScripts.add(line);
          }
        }
      } catch (Exception e) {
        // logger is null until bindLogService is called; a read failure keeps the lines loaded so
        // far.
        logger.log(LogService.LOG_ERROR, "Could not load recent scripts.", e);
      }
    }

    return scripts;
  }

  /**
   * Saves the current list of recent scripts to a file.
   */
  private void persist() {
    final File file = getListFile();
    if (!file.getParentFile().exists()) {
      file.getParentFile().mkdirs();
    }
    // FileWriter would also create the file; this step only separates a creation failure in the
    // log.
    if (!file.exists()) {
      try {
        file.createNewFile();
      } catch (Exception e) {
        logger.log(LogService.LOG_ERROR, "Could not create file " + file.getAbsolutePath(), e);
        return;
      }
    }

    // The file is truncated and rewritten in full, one path per line with the platform line
    // separator.
    try (FileWriter writer = new FileWriter(file)) {
      for (String filename : recentScripts) {
        writer.write(filename + System.getProperty("line.separator"));
      }
    } catch (Exception e) {
      logger.log(LogService.LOG_ERROR, "Could not write recent scripts list to " + file.getAbsolutePath(), e);
    }
  }

  /**
   * Find the file where recent scripts will be stored
   */
  private File getListFile() {
    final IPath path = bundleStateLocation.append(LIST_FILE_NAME);
    return path.toFile();
  }

}
