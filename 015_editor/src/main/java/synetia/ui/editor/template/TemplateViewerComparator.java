/*
 * Orders Template rows in a JFace viewer by one column (name, context, category or description)
 * and reverses the order when the direction flag is true. Both settings are plain fields set
 * through chaining setters and read on every compare, so a change takes effect on the next
 * comparison.
 */
package synetia.ui.editor.template;

import synetia.ui.editor.Template;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

public class TemplateViewerComparator extends ViewerComparator {

    /**
     * Descending is the true value: compare negates its result whenever sortDirection is true.
     */
    public static final boolean SORT_ASCENDING = false;
    public static final boolean SORT_DESCENDING = true;

    public static final int SORT_NAME = 1;
    public static final int SORT_CONTEXT = 2;
    public static final int SORT_CATEGORY = 3;
    public static final int SORT_DESCRIPTION = 4;

    private int criteria = SORT_NAME;
    private boolean sortDirection = SORT_DESCENDING;

    public int compare(Viewer viewer, Object obj1, Object obj2) {
        
        Template t1 = (Template) obj1;
        Template t2 = (Template) obj2;

        int retVal = 1;

        switch (this.getCriteria()) {
            case SORT_NAME:
                // Name and context are compared as they are, while category and description treat
                // null as empty, so a missing value sorts before any text in ascending order.
                retVal = t1.getName().compareTo(t2.getName());
                break;
            case SORT_CONTEXT:
                retVal = t1.getContext().compareTo(t2.getContext());
                break;
            case SORT_CATEGORY:
                retVal = StringUtils.defaultString(t1.getCategory()).compareTo(StringUtils.defaultString(t2.getCategory()));
                break;
            case SORT_DESCRIPTION:
                retVal = StringUtils.defaultString(t1.getDescription()).compareTo(StringUtils.defaultString(t2.getDescription()));
                break;
            default:
                // An unknown criterion returns 1 for every pair, or -1 when descending, so it
                // gives no consistent order.
                retVal = 1;
                break;
        }

        // Example: names "a" and "b" compare to -1, and the default descending direction turns
        // that into 1, so "b" comes first.
        if (this.isSortDescending()) {
            retVal = -retVal;
        }

        return retVal;
    }

    /**
     * retrieves the current sort state SORT_ASCENDING OR SORT_DESCENDING
     */
    public boolean isSortDescending() {
        return this.sortDirection;
    }

    /**
     * getSortDirection, isSortDirection and isSortDescending all return the same field.
     */
    public boolean getSortDirection() {
        return this.sortDirection;
    }

    public int getCriteria() {
        return criteria;
    }

    /**
     * Returns this so criteria and direction can be set in one chain.
     */
    public TemplateViewerComparator setCriteria(int criteria) {
        this.criteria = criteria;
        return this;
    }

    public boolean isSortDirection() {
        return sortDirection;
    }

    public TemplateViewerComparator setSortDirection(boolean sortDirection) {
        this.sortDirection = sortDirection;
        return this;
    }

    @Override
    public String toString() {
        return "TemplateViewerComparator [criteria=" + criteria + ", sortDirection=" + sortDirection + "]";
    }

}
