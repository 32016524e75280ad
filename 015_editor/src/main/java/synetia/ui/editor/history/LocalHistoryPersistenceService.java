/*
 * Keeps numbered snapshots of source text for each connection and remote path under the editor
 * bundle's state folder. save asks getHistoryFileHandle for the next file, then writes the text
 * into it. getHistoryFileHandle creates the folder for that path, numbers the file one past the
 * highest existing number and deletes the oldest snapshots over the cap. listHistoryFiles reads
 * the same folder without creating it. Errors go to the log service set by bindLogService.
 */
package synetia.ui.editor.history;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.TreeMap;

import synetia.common.model.IConnection;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.service.log.LogService;

public class LocalHistoryPersistenceService {

	private static final int MAXIMUM_NUMBER_LOCAL_HISTORY_FILES = 20;
	private static final String BASE_FOLDER = "local_history";

	private IPath bundleStateLocation;

	private LogService logger;

	public LocalHistoryPersistenceService() {
		Bundle bundle = Platform.getBundle("synetia.ui.editor"); //$NON-NLS-1$
		this.bundleStateLocation = Platform.getStateLocation(bundle);
	}

	public void save(IConnection connection, String ifsPath, String code) {
		try {
			File historyFile = getHistoryFileHandle(connection, ifsPath);
			if (historyFile == null) {
				logger.log(LogService.LOG_ERROR, "Could not get file handle for local history for " //$NON-NLS-1$
						+ connection.getName() + ": " + ifsPath + "."); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
			historyFile.createNewFile();
			Writer out = new FileWriter(historyFile);
			IOUtils.write(code, out);
			out.close();
		} catch (Exception e) {
			logger.log(LogService.LOG_ERROR, "Error during saving local history file for " + ifsPath, e); //$NON-NLS-1$
		}
	}

	public File[] listHistoryFiles(IConnection connection, String ifsPath) {
		IPath historyPath = new Path(bundleStateLocation.append(BASE_FOLDER).append(connection.getName()).toString()
				+ ifsPath);
		if (!historyPath.toFile().exists()) {
			return new File[0];
		}
		File[] historyFiles = historyPath.toFile().listFiles();
		return historyFiles;
	}

	/**
	 * The folder is the state location, local_history and the connection name, with ifsPath
	 * appended as plain text, so ifsPath should begin with a slash. For /a/x.txt the files are
	 * x.txt.1, x.txt.2 and so on, inside a folder named x.txt. A non-numeric extension makes
	 * parseInt throw, which save catches and logs.
	 */
	private File getHistoryFileHandle(IConnection conn, String ifsPath) throws Exception {
		File histFile = null;

		String histFileBaseName = FilenameUtils.getName(ifsPath);

		IPath historyPath = new Path(
				bundleStateLocation.append(BASE_FOLDER).append(conn.getName()).toString() + ifsPath);
		if (!historyPath.toFile().exists()) {
			if (!historyPath.toFile().mkdirs())
				throw new RuntimeException(
						"Could not create directory structure for history file. " + historyPath.toOSString()); //$NON-NLS-1$
		}
		File[] histFiles = historyPath.toFile().listFiles();

		TreeMap<Integer, File> histFileMap = new TreeMap<>();
		for (int i = 0; i < histFiles.length; i++) {
			if (histFiles[i].isFile()) {
				histFileMap.put(Integer.parseInt(FilenameUtils.getExtension(histFiles[i].getName())), histFiles[i]);
			}
		}

		// Files numbered 3 to 22 give 23; an empty folder gives 1.
		if (!histFileMap.isEmpty()) {
			int suffix = histFileMap.lastKey();
			suffix++;
			histFile = historyPath.append(histFileBaseName + "." + String.valueOf(suffix)).toFile(); //$NON-NLS-1$
		} else {
			histFile = historyPath.append(histFileBaseName + ".1").toFile(); //$NON-NLS-1$
		}
		/* cleanup oldest history file */
		while (histFileMap.size() >= MAXIMUM_NUMBER_LOCAL_HISTORY_FILES) {
			// Deletes from the lowest number until 19 remain, so with the new file at most 20
			// exist: numbers 3 to 22 lose only 3.
			File firstFile = histFileMap.get(histFileMap.firstKey());
			try {
				firstFile.delete();
			} catch (Exception e) {
				logger.log(LogService.LOG_ERROR, "Could not delete local history file " //$NON-NLS-1$
						+ firstFile.getAbsolutePath() + ".", e); //$NON-NLS-1$
			}
			// The key is dropped even if deletion failed, so the loop always ends.
			histFileMap.remove(histFileMap.firstKey());
		}
		return histFile;
	}

	void bindLogService(LogService logger) {
		this.logger = logger;
	}

	void unbindLogService(LogService logger) {
		this.logger = null;
	}

}
