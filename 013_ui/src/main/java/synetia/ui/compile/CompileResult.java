/*
 * Wraps a compile's EventFile together with the remote source object and extra entries added
 * later, so the messages can be listed and their file names resolved. getEntries lists the added
 * entries ahead of the event file's own entries, getFile replaces file paths containing QTEMP.LIB
 * with the source's path, and hasErrors scans that merged list for severity codes E, S or T. The
 * source must be set through setMember before getFile meets such a path.
 */
package synetia.ui.compile;

import java.util.ArrayList;
import java.util.List;

import synetia.common.model.IRemoteObject;
import synetia.i18n.Messages;
import synetia.ui.api.EventFile;
import synetia.ui.api.EventFileEntry;

public class CompileResult {

	private EventFile eventFile = null;
	private IRemoteObject source = null;
	/**
	 * Entries added through addEntry are kept apart from the event file and listed before its
	 * entries.
	 */
	private List<EventFileEntry> fAdditionalEntries = new ArrayList<>();

	public CompileResult() {

	}

	/**
	 * Create CompileResult from an EventFile
	 *
	 * @param eventFile
	 * the {@link EventFile} holding the compile messages
	 */
	public CompileResult(EventFile eventFile) {

		super();

		this.eventFile = eventFile;

	}

	public EventFile getEventFile() {
		return eventFile;
	}

	public void setEventFile(EventFile eventFile) {
		this.eventFile = eventFile;
	}

	public IRemoteObject getSource() {
		return source;
	}

	public void setMember(IRemoteObject source) {
		this.source = source;
	}

	public EventFileEntry[] getEntries() {

		// With no event file the result is null rather than an empty array, so callers must handle
		// null.
		if (this.eventFile != null) {

			EventFileEntry[] entries = eventFile.getEntries();
			List<EventFileEntry> result = new ArrayList<>();
			result.addAll(fAdditionalEntries);
			for (EventFileEntry eventFileEntry : entries) {
				result.add(eventFileEntry);
			}

			return result.toArray(new EventFileEntry[0]);

		} else {
			return null;
		}

	}

	public String getFile(int id) {
		String result = this.eventFile.getFile(id);
		// Files compiled from QTEMP are reported with the path of the source member instead
		if (result != null && result.toUpperCase().contains("QTEMP.LIB")) {
			// The new path is stored in the event file, so later calls for the same id get the
			// source path directly.
			this.eventFile.removeFile(id);
			this.eventFile.addFile(id, this.source.getPath());

		}
		return this.eventFile.getFile(id);
	}

	public boolean hasErrors() {

		if (eventFile == null) {

			throw new RuntimeException(Messages.ui_compile_result_nodata);
		}

		for (EventFileEntry entry : getEntries()) {

			// An entry coded E, S or T counts as an error; entries coded I, W or anything else do
			// not.
			if (entry.getSeverityCode().equals("E")) {

				return true;
			}

			if (entry.getSeverityCode().equals("S")) {

				return true;
			}

			if (entry.getSeverityCode().equals("T")) {

				return true;
			}

		}

		return false;

	}

	public void addEntry(EventFileEntry pNewEntry) {

		this.fAdditionalEntries.add(pNewEntry);

	}

}
