package synetia.ui.search;

import synetia.ui.api.EventFileEntry;

/**
 * A match read from a search event file entry: the entry's line, its start column as offset, and
 * its message (the text of the found line) as label.
 */
public class EventFileEntryMatch extends Match {

	public EventFileEntryMatch(EventFileEntry entry) {
		// The entry's start column becomes the offset, a 1-based column.
		super(entry, entry.getColumnStart());
	}

	public EventFileEntry getEntry() {
		// The element is always the entry passed to the constructor.
		return (EventFileEntry) getElement();
	}

	public int getLine() {
		return getEntry().getLine();
	}

	/**
	 * The found line only, so that the offset points into this text.
	 */
	@Override
	public String toString() {
		return getEntry().getMessage();
	}
}
