/*
 * Shows and edits the task tag list and the case-sensitivity flag. It loads both from the
 * preference store before building the form. All additions and in-place edits change one shared
 * list. The table displays that list, and save joins it back into a single comma-separated
 * preference value.
 */
package synetia.ui.editor.pref;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import synetia.i18n.Messages;
import synetia.ui.pref.api.PreferenceNode;
import synetia.ui.pref.api.PreferencePage;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * The preference page containing the TODO:, FIXME: and custom tags preference page
 */
class TaskTagsPreferencePage extends PreferencePage
{
    /**
     * Boxed, and only read once to set the checkbox; after that the checkbox, not this field,
     * holds the current choice.
     */
    private Boolean caseSensitive;
    /**
     * A single list is handed to the viewer as input and to the editing support, so every change
     * lands here without copying.
     */
    private List<String> taskTags = new ArrayList<>();
    private TableViewer viewer;
    private PreferenceNode node;
    private Button checkboxCaseSensitive;

    /**
     * Constructor
     *
     * @param parent parent composite
     * @param node root node
     * @param preferences the plugin preferences
     */
    public TaskTagsPreferencePage(Composite parent, PreferenceNode node,
            IEclipsePreferences preferences)
    {
        super(parent, SWT.NONE);
        this.node = node;
        // Must run before init, because init reads caseSensitive and taskTags to fill the checkbox
        // and table.
        loadPreferences(preferences);
        setLayout(new FillLayout());
        init(this);
    }

    /**
     * Construct the page
     *
     * @param parent root composite
     */
    private void init(Composite parent)
    {
        FormToolkit toolkit = new FormToolkit(parent.getDisplay());

        Form form = toolkit.createForm(parent);
        FormLayout layout = new FormLayout();
        layout.marginHeight = 20;
        layout.marginWidth = 25;

        form.getBody().setLayout(layout);
        form.setText(Messages.editor_pref_task_tags);

        Label description = toolkit.createLabel(form.getBody(), node.getDescription(), SWT.WRAP);

        FormData layoutData = new FormData();
        layoutData.top = new FormAttachment(description, 15);
        layoutData.left = new FormAttachment(0);

        Label tagsLabel = toolkit.createLabel(form.getBody(),
                Messages.editor_pref_task_tags + ":");
        tagsLabel.setLayoutData(layoutData);

        layoutData = new FormData();
        layoutData.left = new FormAttachment(tagsLabel, 0, SWT.LEFT);
        // The checkbox is pinned to the bottom of the form; the add button and the table are
        // stacked upward from it.
        layoutData.bottom = new FormAttachment(100, 0);

        checkboxCaseSensitive = toolkit.createButton(form.getBody(),
                Messages.editor_pref_task_form_case, SWT.CHECK);
        checkboxCaseSensitive.setLayoutData(layoutData);
        checkboxCaseSensitive.setSelection(caseSensitive);

        layoutData = new FormData();
        layoutData.left = new FormAttachment(tagsLabel, 0, SWT.LEFT);
        // A negative offset places the add button 15 pixels above the checkbox's top edge.
        layoutData.bottom = new FormAttachment(checkboxCaseSensitive, -15, SWT.TOP);

        Button addNewTaskTag = toolkit.createButton(form.getBody(),
                Messages.editor_pref_task_form_add, SWT.PUSH);
        addNewTaskTag.addSelectionListener(new SelectionListener()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                InputDialog dialog = new InputDialog(getShell(),
                        Messages.editor_pref_task_form_add, Messages.editor_pref_task_form_add_desc,
                        null, null);

                if (dialog.open() == Window.OK)
                {
                    String tag = dialog.getValue();
                    // This is the same rule as in-cell editing: empty or already listed tags are
                    // ignored. The dialog may also return null, which isEmpty treats as empty.
                    if (!StringUtils.isEmpty(tag) && !taskTags.contains(tag))
                    {
                        taskTags.add(tag);
                        // ArrayContentProvider does not watch the list, so a refresh is needed to
                        // show the new row.
                        viewer.refresh();
                    }
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {}
        });
        addNewTaskTag.setLayoutData(layoutData);

        layoutData = new FormData();
        layoutData.top = new FormAttachment(tagsLabel, 10);
        layoutData.left = new FormAttachment(tagsLabel, 0, SWT.LEFT);
        layoutData.right = new FormAttachment(100);
        // The table stretches from 10 pixels below the label down to 15 pixels above the add
        // button, so it takes any leftover height.
        layoutData.bottom = new FormAttachment(addNewTaskTag, -15, SWT.TOP);

        viewer = new TableViewer(form.getBody(), SWT.BORDER | SWT.V_SCROLL);
        viewer.getControl().setData(FormToolkit.KEY_DRAW_BORDER, FormToolkit.TEXT_BORDER);
        viewer.getTable().setHeaderVisible(false);
        viewer.getTable().setLinesVisible(true);
        viewer.setContentProvider(new ArrayContentProvider());
        viewer.setLabelProvider(new ColumnLabelProvider());
        viewer.setInput(taskTags);
        viewer.getTable().setLayoutData(layoutData);

        TableViewerColumn tagColumn = new TableViewerColumn(viewer, SWT.NONE);
        tagColumn.getColumn().setWidth(200);
        tagColumn.getColumn().setText(Messages.editor_pref_task_tag);
        tagColumn.setEditingSupport(new TaskTagsEditingSupport(viewer, taskTags));
        // Each row's element is a tag string, so its text is shown as is.
        tagColumn.setLabelProvider(new CellLabelProvider()
        {
            @Override
            public void update(ViewerCell cell)
            {
                cell.setText(cell.getElement().toString());
            }
        });

        toolkit.paintBordersFor(form.getBody());
    }

    /**
     * Load the preferences from the plugin settings
     *
     * @param preferences
     */
    private void loadPreferences(IEclipsePreferences preferences)
    {
        String tags = preferences.get(PreferenceConstants.TASK_TAGS,
                PreferenceConstants.TASK_TAGS_DEFAULT);
        taskTags.addAll(Arrays.asList(tags.split(",")));

        // Case-insensitive matching is the default when no value is stored.
        caseSensitive = preferences.getBoolean(PreferenceConstants.TASK_TAGS_CASE_SENSITIVE, false);
    }

    @Override
    public boolean isValid()
    {
        return true;
    }

    @Override
    public void save(IEclipsePreferences preferences)
    {
        // The value is read from the checkbox so that a toggle since page creation is saved.
        preferences.putBoolean(PreferenceConstants.TASK_TAGS_CASE_SENSITIVE,
                checkboxCaseSensitive.getSelection());

        preferences.put(PreferenceConstants.TASK_TAGS, StringUtils.join(taskTags, ","));
    }
}
