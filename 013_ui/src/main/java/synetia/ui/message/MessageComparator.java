/*
 * Orders job log messages in a JFace viewer by one selectable field, date, id, type, severity or
 * message text. The field is chosen with setCriteria and the direction with setSortDirection, and
 * both setters return the comparator so calls can be chained. Every element the viewer compares
 * must be a JobLogMessage, because compare casts both arguments without checking.
 */
package synetia.ui.message;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

public class MessageComparator extends ViewerComparator {
    /**
     * ASCENDING is false and DESCENDING is true, so the boolean doubles as an "is descending" flag
     * read by isSortDescending.
     */
    public static final boolean SORT_ASCENDING = false;
    public static final boolean SORT_DESCENDING = true;
    
    public static final int SORT_DATE = 1;
    public static final int SORT_ID = 2;
    public static final int SORT_TYPE = 3;
    public static final int SORT_SEVERITY = 4;
    public static final int SORT_MESSAGE = 5;
	
	/**
	 * A new comparator sorts by date, descending, until the setters change it.
	 */
	private int criteria = SORT_DATE;
    private boolean sortDirection = SORT_DESCENDING;

    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {
        JobLogMessage m1 = (JobLogMessage) e1;
        JobLogMessage m2 = (JobLogMessage) e2;
        int retVal = 0;
        // Each case delegates to the field's own compareTo, so the result's sign follows that
        // field's natural order.
        switch(criteria) {
        case SORT_DATE:
            retVal = m1.date.compareTo(m2.date);
            break;
        case SORT_ID:
            retVal = m1.id.compareTo(m2.id);
            break;
        case SORT_TYPE:
            retVal = m1.type.compareTo(m2.type);
            break;
        case SORT_SEVERITY:
            retVal = m1.severity.compareTo(m2.severity);
            break;
        case SORT_MESSAGE:
            retVal = m1.message.compareTo(m2.message);
            break;
        // An unknown criteria value makes every pair equal, so the viewer keeps its existing
        // order.
        default:
            retVal = 0;
        }
		// Descending is done by negating the ascending result; for example a compareTo of 1
		// becomes -1.
		if(isSortDescending()) retVal *= -1;
		return retVal;
	}

    boolean isSortDescending() {
        return sortDirection;
    }
    
    public int getCriteria() {
		return criteria;
	}

	public MessageComparator setCriteria(int criteria) {
		this.criteria = criteria;
		return this;
	}

	public boolean isSortDirection() {
		return sortDirection;
	}

	public MessageComparator setSortDirection(boolean sortDirection) {
		this.sortDirection = sortDirection;
		return this;
	}
}
