/*
 * Lets a user rename a task tag in place in the tag table. Edits write straight into the same list
 * the page uses as the viewer input and later saves. The viewer is then refreshed so the table
 * shows the change.
 */
package synetia.ui.editor.pref;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;

/**
 * A simple implementation of editing support for the table in the TaskTagsPreferencePage
 */
class TaskTagsEditingSupport extends EditingSupport
{
    private TableViewer viewer;
    /**
     * The same list instance the page owns; changes here are what the page saves.
     */
    private List<String> taskTags;

    /**
     * Constructor
     *
     * @param viewer
     * @param taskTags
     */
    public TaskTagsEditingSupport(TableViewer viewer, List<String> taskTags)
    {
        super(viewer);
        this.viewer = viewer;
        this.taskTags = taskTags;
    }

    @Override
    protected CellEditor getCellEditor(Object element)
    {
        return new TextCellEditor(viewer.getTable());
    }

    @Override
    protected boolean canEdit(Object element) {
        return true;
    }

    @Override
    protected Object getValue(Object element) {
        // Table rows are the tag strings themselves, so the row element is also the cell's
        // editable value.
        return element;
    }

    @Override
    protected void setValue(Object element, Object value) {

        // The index is taken before removal so that a renamed tag goes back into its old slot.
        int position = taskTags.indexOf(element);
        taskTags.remove(element);

        String newTag = value.toString();
        if (!StringUtils.isEmpty(newTag) && !taskTags.contains(newTag))
        {
            taskTags.add(position, newTag);
        }

        viewer.refresh();
    }
}
