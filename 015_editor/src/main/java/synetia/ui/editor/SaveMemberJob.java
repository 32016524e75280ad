package synetia.ui.editor;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionUtilities;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.services.api.ILockService;
import synetia.ui.editor.history.LocalHistoryPersistenceService;

import com.ibm.as400.access.AS400File;
import com.ibm.as400.access.Record;
import com.ibm.as400.access.RecordFormat;
import com.ibm.as400.access.SequentialFile;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.ui.di.UISynchronize;

/**
 * Writes the editor text back to a source member. Lines are numbered with the line number
 * incrementation of the preferences; lines at the start and at the end that are unchanged since
 * the load keep their change date, the others get today's date. The editor's own lock is released
 * while the records are written (the file is written by another host job) and taken again after.
 */
public class SaveMemberJob extends Job {

	/** SRCSEQ is a 6,2 number. */
	static final BigDecimal MAX_SEQUENCE = new BigDecimal("9999.99"); //$NON-NLS-1$
	static final BigDecimal MIN_INCREMENT = new BigDecimal("0.01"); //$NON-NLS-1$

	private final IConnection connection;
	private final String memberPath;
	private final String sourceCode;
	private final ISourceCodeReceiver sourceCodeReceiver;
	private final boolean locked;
	private final Debug logger = Debug.getInstance();

	@Inject
	@Optional
	private IConnectionUtilities connUtil;
	@Inject
	@Optional
	private ILockService lockService;
	@Inject
	@Optional
	private LocalHistoryPersistenceService localHistory;
	@Inject
	@Optional
	private UISynchronize sync;
	@Inject
	@Optional
	@Preference(nodePath = "synetia.application", value = "synetia.ui.editor.line.number.incrementation")
	private String increment;

	@Inject
	public SaveMemberJob(IConnection connection, @Named("memberPath") String memberPath,
			@Named("sourceCode") String sourceCode, ISourceCodeReceiver sourceCodeReceiver,
			@Optional @Named("locked") Boolean locked) {
		super(MessageFormat.format("{0} {1}", Messages.editor_save_mbr_name, memberPath)); //$NON-NLS-1$
		this.connection = connection;
		this.memberPath = memberPath;
		this.sourceCode = sourceCode;
		this.sourceCodeReceiver = sourceCodeReceiver;
		this.locked = Boolean.TRUE.equals(locked);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask(Messages.editor_save_mbr_task1, 5);
		String error = null;
		boolean unlocked = false;
		SequentialFile file = new SequentialFile(connection.getSystem(), memberPath);
		try {
			try {
				// Reads the member's record format; a failure here stops the save before anything
				// is changed.
				file.setRecordFormat();
			} catch (Exception e) {
				throw new SaveException(Messages.editor_save_mbr_error_access, e);
			}
			String[] lines = toLines(sourceCode);
			Record[] records;
			try {
				// The records are built before the lock is released and the member cleared, so a
				// line that is too long or too many lines fails with the member untouched.
				records = buildRecords(lines, sourceCodeReceiver.getSourceCode(), file.getRecordFormat(), getIncrement(),
						today());
			} catch (SaveException e) {
				throw e;
			} catch (Exception e) {
				throw new SaveException(Messages.editor_save_mbr_error_save, e);
			}
			monitor.worked(1);

			if (locked && lockService != null) {
				monitor.subTask(Messages.editor_save_mbr_task2);
				try {
					lockService.releaseLock(connection, memberPath);
					unlocked = true;
				} catch (Exception e) {
					throw new SaveException(Messages.editor_save_mbr_error_lock, e);
				}
			}
			monitor.subTask(Messages.editor_save_mbr_task3);
			try {
				connUtil.clearMember(connection, memberPath);
				// The blocking factor must be at least 1; empty text clears the member and writes
				// nothing.
				file.open(AS400File.WRITE_ONLY, records.length == 0 ? 1 : records.length, AS400File.COMMIT_LOCK_LEVEL_NONE);
			} catch (Exception e) {
				throw new SaveException(Messages.editor_save_mbr_error_open, e);
			}
			monitor.worked(1);
			monitor.subTask(Messages.editor_save_mbr_task4);
			try {
				if (records.length > 0) {
					file.write(records);
				}
			} catch (Exception e) {
				throw new SaveException(Messages.editor_save_mbr_error_save, e);
			}
			// The written records become the base against which the next save decides which lines
			// keep their dates.
			sourceCodeReceiver.setSourceCode(records, sourceCodeReceiver.getRecordLength());
			monitor.worked(1);
			if (localHistory != null) {
				monitor.subTask(Messages.editor_save_mbr_task5);
				localHistory.save(connection, memberPath, sourceCode);
			}
		} catch (SaveException e) {
			logger.error(MessageFormat.format("Could not save {0}", memberPath), e.getCause()); //$NON-NLS-1$
			error = e.getMessage() + (e.getCause() == null ? "" : " " + e.getCause().getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			try {
				file.close();
			} catch (Exception e) {
				// not open
			}
			// Taking the lock back is in finally so that it also happens after a failed write, but
			// only when this job released it.
			if (unlocked) {
				monitor.subTask(Messages.editor_save_mbr_task6);
				try {
					lockService.lockMember(connection, memberPath);
				} catch (Exception e) {
					logger.error(MessageFormat.format("Could not lock {0} again", memberPath), e); //$NON-NLS-1$
					// A failed relock is shown on its own only when no other error is shown after
					// this.
					if (error == null) {
						notifyError(Messages.editor_save_mbr_error_lock);
					}
				}
			}
			monitor.done();
		}
		if (error != null) {
			notifyError(error);
			return new Status(IStatus.ERROR, Constants.PLUGIN_ID, error);
		}
		return new Status(IStatus.OK, Constants.PLUGIN_ID, Messages.editor_save_mbr_status_success);
	}

	/**
	 * The records for the lines. Sequence numbers go up by increment, or by 0.01 when that would
	 * pass 9999.99. The leading and trailing lines equal to the loaded records keep their date.
	 *
	 * @throws SaveException when a line is longer than the source field or there are too many lines
	 */
	static Record[] buildRecords(String[] lines, Record[] original, RecordFormat format, BigDecimal increment,
			BigDecimal today) throws Exception {
		int dataLength = format.getFieldDescription(SourceContentLoader.SRCDTA).getLength();
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].length() > dataLength) {
				throw new SaveException(MessageFormat.format("{0} {1}", Messages.editor_remoteeditor_toolong_msg, i + 1), //$NON-NLS-1$
						null);
			}
		}
		// With increment 1.00, 10000 lines would reach 10000.00, past 9999.99, so 0.01 is used and
		// the last line gets 100.00.
		if (increment.multiply(BigDecimal.valueOf(lines.length)).compareTo(MAX_SEQUENCE) > 0) {
			increment = MIN_INCREMENT;
		}
		// Even with 0.01, more than 999999 lines cannot be numbered.
		if (increment.multiply(BigDecimal.valueOf(lines.length)).compareTo(MAX_SEQUENCE) > 0) {
			throw new SaveException(Messages.editor_remoteeditor_maxlinenumbers, null);
		}

		Record[] old = original == null ? new Record[0] : original;
		int prefix = 0;
		// Loaded records are compared with their trailing blanks stripped, as the source field
		// pads them.
		while (prefix < lines.length && prefix < old.length && lines[prefix].equals(textOf(old[prefix]))) {
			prefix++;
		}
		int suffix = 0;
		// The suffix is counted only over lines not in the prefix, so no line is counted twice.
		// Old A B C and new A X C give a prefix and a suffix of 1, and only X gets today's date.
		while (suffix < lines.length - prefix && suffix < old.length - prefix
				&& lines[lines.length - 1 - suffix].equals(textOf(old[old.length - 1 - suffix]))) {
			suffix++;
		}

		Record[] records = new Record[lines.length];
		for (int i = 0; i < lines.length; i++) {
			Object date = today;
			if (i < prefix) {
				date = old[i].getField(1);
			} else if (i >= lines.length - suffix) {
				// Counts from the end: the last line takes the date of the last loaded record.
				date = old[old.length - (lines.length - i)].getField(1);
			}
			records[i] = format.getNewRecord();
			// Field 0 is the sequence and field 1 the date; with increment 1 the lines get 1.00,
			// 2.00 and so on.
			records[i].setField(0, increment.multiply(BigDecimal.valueOf(i + 1)).setScale(2, RoundingMode.HALF_UP));
			records[i].setField(1, date);
			records[i].setField(SourceContentLoader.SRCDTA, lines[i]);
		}
		return records;
	}

	/**
	 * The lines of the text; a line break at the very end does not make an empty last line.
	 */
	static String[] toLines(String text) {
		if (text.isEmpty()) {
			return new String[0];
		}
		// The limit -1 keeps trailing empty strings, so only one is dropped: "a\n" gives [a],
		// "a\n\n" gives [a, ""], "\n" gives one empty line.
		String[] lines = text.split("\r\n|\r|\n", -1); //$NON-NLS-1$
		if (lines[lines.length - 1].isEmpty()) {
			String[] shorter = new String[lines.length - 1];
			System.arraycopy(lines, 0, shorter, 0, shorter.length);
			return shorter;
		}
		return lines;
	}

	private static String textOf(Record record) throws Exception {
		return StringUtils.stripEnd(String.valueOf(record.getField(SourceContentLoader.SRCDTA)), null);
	}

	private BigDecimal getIncrement() {
		try {
			BigDecimal value = new BigDecimal(increment == null ? "1.00" : increment.trim()); //$NON-NLS-1$
			// A missing preference gives 1.00; zero, negative or unparsable values give 1.
			return value.signum() > 0 ? value : BigDecimal.ONE;
		} catch (NumberFormatException e) {
			return BigDecimal.ONE;
		}
	}

	/** SRCDAT is YYMMDD. */
	private static BigDecimal today() {
		return new BigDecimal(new SimpleDateFormat("yyMMdd").format(new Date())); //$NON-NLS-1$
	}

	/**
	 * The family of the connection, which the compile handler waits for before it compiles.
	 */
	@Override
	public boolean belongsTo(Object family) {
		return connection.equals(family);
	}

	private void notifyError(String message) {
		if (sync != null) {
			// The notice is shown on the UI thread; without UISynchronize there is no notice.
			sync.asyncExec(() -> Notifier.error(Messages.editor_save_mbr_title,
					MessageFormat.format("{0}: {1}", message, memberPath))); //$NON-NLS-1$
		}
	}

	/**
	 * A failed step of the save, with the text to show.
	 */
	static class SaveException extends Exception {
		private static final long serialVersionUID = 1L;

		SaveException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
