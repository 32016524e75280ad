/*
 * Background Eclipse job that reads the text of one include file through the connection's AS400
 * session. run picks the reader from the path: paths under /QSYS.LIB/ are read as source member
 * records, and any other path is read as an IFS stream file. The text stays in includeCode until a
 * job listener collects it with getIncludeCode. It stays null if reading throws or the stream file
 * is missing or unreadable.
 */
package synetia.ui.editor.include;

import com.ibm.as400.access.AS400File;
import com.ibm.as400.access.IFSFile;
import com.ibm.as400.access.IFSFileReader;
import com.ibm.as400.access.SequentialFile;

import java.io.BufferedReader;
import java.util.List;

import synetia.common.model.IConnection;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.service.log.LogService;

public class IncludeLoader extends Job {

	private IConnection connection;

	private String includePath;

	private String includeCode;

	private LogService logger;

	public IncludeLoader(IConnection connection, String includePath, LogService logger) {
		super("Loading include " + includePath);
		this.connection = connection;
		this.includePath = includePath;
		this.logger = logger;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			// The prefix check is case-insensitive, so a lower-case "/qsys.lib/..." path also goes
			// to the member reader.
			if (includePath.toUpperCase().startsWith("/QSYS.LIB/")) { //$NON-NLS-1$
				includeCode = loadSourceMember();
			} else {
				includeCode = loadStreamFile();
			}
		} catch (Exception e) {
			// Errors are only logged and the job still returns OK, so a listener sees a null
			// includeCode rather than a failed status.
			logger.log(LogService.LOG_ERROR, "Could not load include file " + includePath, e);
		}
		return Status.OK_STATUS;
	}

	private String loadSourceMember() throws Exception {
		AS400File file = new SequentialFile(connection.getSystem(), includePath);
		StringBuilder content = new StringBuilder();
		try {
			file.setRecordFormat();
			com.ibm.as400.access.Record[] records = file.readAll();
			for (int i = 0; i < records.length; i++) {
				// Takes field index 2 of each record, trims trailing whitespace and ends every
				// line with "\n", the last line included.
				content.append(StringUtils.stripEnd(records[i].getField(2).toString().replaceAll("\\s+$", ""), null) + "\n");  //$NON-NLS-1$//$NON-NLS-2$
			}
		} finally {
			file.close();
		}
		return content.toString();
	}

	protected String loadStreamFile() throws Exception {
		IFSFile remoteStreamFile = new IFSFile(connection.getSystem(), includePath);
		if (remoteStreamFile.exists()) {
			if (remoteStreamFile.canRead()) {
				BufferedReader in = new BufferedReader(new IFSFileReader(remoteStreamFile));
				List<String> lines;
				try {
					lines = IOUtils.readLines(in);
				} finally {
					in.close();
				}
				StringBuilder sb = new StringBuilder(4096);
				for (int i = 0; i < lines.size(); i++) {
					sb.append(lines.get(i));
					// Lines are joined with "\n" and no newline follows the last line, unlike the
					// member reader.
					if (i < lines.size() - 1) {
						sb.append("\n"); //$NON-NLS-1$
					}
				}
				return sb.toString();
			} else {
				logger.log(LogService.LOG_INFO, "Include file not readable: " + includePath);
			}
		} else {
			logger.log(LogService.LOG_INFO, "Include file does not exist: " + includePath);
		}
		return null;
	}

	public String getIncludeCode() {
		return includeCode;
	}

}
