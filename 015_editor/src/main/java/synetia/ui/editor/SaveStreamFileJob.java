/*
 * Saves editor text to an existing IFS stream file as a background job. run() checks that the file
 * exists and is writable, writes the text through an IFSFileWriter, and then stores a copy in
 * local history if that service was injected. Both a failed check and an exception lead to the
 * same end: a notification on the UI thread (when UISynchronize is injected) and an ERROR status.
 * belongsTo() puts the job in its connection's family, so other code can find or wait for it by
 * that connection.
 */
package synetia.ui.editor;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.Writer;
import java.text.MessageFormat;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.ui.editor.history.LocalHistoryPersistenceService;

import com.ibm.as400.access.IFSFile;
import com.ibm.as400.access.IFSFileWriter;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UISynchronize;

/**
 * Writes the editor text to an existing IFS stream file in the file's CCSID and keeps a copy in
 * the local history.
 */
public class SaveStreamFileJob extends Job {

	private final IConnection connection;
	private final String ifsPath;
	private final String sourceCode;
	private final Debug logger = Debug.getInstance();

	/**
	 * Optional: when it is not injected, notifyError shows nothing and the failure appears only in
	 * the returned status and, for exceptions, in the log.
	 */
	@Inject
	@Optional
	private UISynchronize sync;

	/**
	 * Optional: without it the save still succeeds, but no history copy is kept.
	 */
	@Inject
	@Optional
	private LocalHistoryPersistenceService localHistory;

	@Inject
	public SaveStreamFileJob(IConnection connection, @Named("ifsPath") String ifsPath,
			@Named("sourceCode") String sourceCode) {
		super(Messages.editor_save_stmf_title + " " + ifsPath); //$NON-NLS-1$
		this.connection = connection;
		this.ifsPath = ifsPath;
		this.sourceCode = sourceCode;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// There are three units, but worked() reports only two of them, one after the handle is
		// created and one after the write; done() completes the bar.
		monitor.beginTask(Messages.editor_save_stmf_task1, 3);
		String error;
		try {
			IFSFile file = new IFSFile(connection.getSystem(), ifsPath);
			monitor.worked(1);
			// Checking first lets a missing or read-only file get its own message instead of an
			// exception text.
			if (!file.exists()) {
				error = Messages.editor_save_stmf_error_notexist;
			} else if (!file.canWrite()) {
				error = Messages.editor_save_stmf_error_noperm;
			} else {
				monitor.subTask(Messages.editor_save_stmf_task2);
				// The try-with-resources closes the writer before the history copy is made, so an
				// error on write or close skips the history and goes to the catch.
				try (Writer writer = new IFSFileWriter(file)) {
					writer.write(sourceCode);
				}
				monitor.worked(1);
				monitor.subTask(Messages.editor_save_stmf_task3);
				if (localHistory != null) {
					localHistory.save(connection, ifsPath, sourceCode);
				}
				monitor.done();
				return new Status(IStatus.OK, Constants.PLUGIN_ID, Messages.editor_save_stmf_status_success);
			}
		} catch (Exception e) {
			logger.error(MessageFormat.format("Could not save {0}", ifsPath), e); //$NON-NLS-1$
			error = Messages.editor_save_stmf_error + " " + e.getMessage(); //$NON-NLS-1$
		}
		monitor.done();
		// For example, an error text "E" and the path "/home/a.txt" give "E: /home/a.txt".
		notifyError(MessageFormat.format("{0}: {1}", error, ifsPath)); //$NON-NLS-1$
		return new Status(IStatus.ERROR, Constants.PLUGIN_ID, Messages.editor_save_stmf_status_failed + " " + error); //$NON-NLS-1$
	}

	/**
	 * The family of the connection, which the compile handler waits for before it compiles.
	 */
	@Override
	public boolean belongsTo(Object family) {
		// The family is compared with the connection's equals, so a lookup by that same connection
		// object finds this job.
		return connection.equals(family);
	}

	private void notifyError(String message) {
		if (sync != null) {
			sync.asyncExec(() -> Notifier.error(Messages.editor_save_stmf_notify, message));
		}
	}
}
