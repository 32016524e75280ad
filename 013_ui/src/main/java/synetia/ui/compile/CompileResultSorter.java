/*
 * Orders compile result entries in a JFace viewer by one criterion fixed at construction: severity
 * code rank, severity level, message text, source file name, message id or line. Under any
 * criterion except line, ties are broken by ascending line number, and the descending flag negates
 * only results that were not ties, so that tiebreak stays ascending in both directions. Sorting by
 * source file reads the CompileResult set as the viewer's input and resolves file names through
 * its getFile.
 */
package synetia.ui.compile;

import java.util.ArrayList;

import synetia.ui.api.EventFileEntry;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

/*
 * Class used for sorting compile result entries.
 */
public class CompileResultSorter extends ViewerComparator {
	/**
	 * True means descending, matching what isSortDescending returns.
	 */
	public static final boolean SORT_ASCENDING = false;
	public static final boolean SORT_DESCENDING = true;
	public static final int SORT_TYPE = 1;
	public static final int SORT_SEVERITY = 2;
	public static final int SORT_TEXT = 3;
	public static final int SORT_SOURCE_FILE = 4;
	public static final int SORT_MESSAGE_ID = 5;
	public static final int SORT_LINE = 6;
	private int criteria = SORT_TYPE;
	private boolean sortDirection = SORT_DESCENDING;
	/**
	 * Severity codes in rising order, where each code's list index is the rank SORT_TYPE compares.
	 */
	private ArrayList<String> severityCodes = new ArrayList<>();

	public CompileResultSorter(int criteria, boolean sortDirection) {
		super();

		this.criteria = criteria;
		this.sortDirection = sortDirection;

		severityCodes.add("I");
		severityCodes.add("W");
		severityCodes.add("E");
		severityCodes.add("S");
		severityCodes.add("T");
	}

	/**
	 * Returns a negative, zero, or positive number depending on whether the
	 * first element is less than, equal to, or greater than the second element.
	 */
	@Override
	public int compare(Viewer viewer, Object element1, Object element2) {
		int retVal = SORT_TYPE;
		EventFileEntry entry1 = (EventFileEntry) element1;
		EventFileEntry entry2 = (EventFileEntry) element2;

		switch (criteria) {
		case SORT_TYPE:
			// A code missing from the list gets index -1 and so ranks below I; for example W
			// against E gives indexes 1 and 2 and a result of -1.
			int severityCodeIndex1 = severityCodes.indexOf(entry1.getSeverityCode());
			int severityCodeIndex2 = severityCodes.indexOf(entry2.getSeverityCode());
			if (severityCodeIndex1 == severityCodeIndex2) {
				retVal = 0;
			} else if (severityCodeIndex1 < severityCodeIndex2) {
				retVal = -1;
			} else {
				retVal = 1;
			}
			break;

		case SORT_SEVERITY:
			if (entry1.getSeverityLevel() == entry2.getSeverityLevel()) {
				retVal = 0;
			} else if (entry1.getSeverityLevel() < entry2.getSeverityLevel()) {
				retVal = -1;
			} else {
				retVal = 1;
			}
			break;

		case SORT_TEXT:
			retVal = entry1.getMessage().compareTo(entry2.getMessage());
			break;

		case SORT_SOURCE_FILE:
			// getFile may rewrite QTEMP paths in the event file while the sort is running.
			CompileResult result = (CompileResult) viewer.getInput();
			retVal = result.getFile(entry1.getFileId()).compareTo(result.getFile(entry2.getFileId()));
			break;

		case SORT_MESSAGE_ID:
			retVal = entry1.getMessageId().compareTo(entry2.getMessageId());
			break;

		case SORT_LINE:
			if (entry1.getLine() == entry2.getLine()) {
				retVal = 0;
			} else if (entry1.getLine() < entry2.getLine()) {
				retVal = -1;
			} else {
				retVal = 1;
			}
			break;

		default:
			// Every pair compares as 1, or as -1 once the descending flag negates it.
			retVal = 1;
		}

		// Break ties by line number when not sorting by line
		if ((criteria != SORT_LINE) && (retVal == 0)) {
			if (entry1.getLine() == entry2.getLine()) {
				retVal = 0;
			} else if (entry1.getLine() < entry2.getLine()) {
				retVal = -1;
			} else {
				retVal = 1;
			}
		}
		// Otherwise reverse the order if we're sorting descending
		else if (isSortDescending()) {
			// For example, W against E gives -1, which flips to 1, so E sorts before W.
			retVal *= -1;
		}

		return retVal;
	}

	public int getCriteria() {
		return criteria;
	}

	public boolean isSortDescending() {
		return sortDirection;
	}
}
