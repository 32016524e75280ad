/*
 * Holds the search text, replacement, options, direction and scope that the find dialog's widgets
 * write and its actions read.
 */
package synetia.ui.editor;

public class FindSearchData {

    public static enum Direction {
        forward, backward
    };

    public String searchValue = "";
    public String replaceValue = "";
    public boolean regex = false;
    public boolean caseSensitive = false;
    public boolean wrapSearch = true;
    public FindSearchData.Direction direction = FindSearchData.Direction.forward;
    /**
     * When both scope flags are false the dialog shows All as selected.
     */
    public boolean scopeAll;
    public boolean scopeSelected;

}
