/*
 * Registers the task tag settings as a child of the editor preferences. It also builds their page
 * when the preference UI asks for it.
 */
package synetia.ui.editor.pref;

import synetia.i18n.Messages;
import synetia.ui.pref.api.PreferenceNode;
import synetia.ui.pref.api.PreferencePage;

import org.eclipse.swt.widgets.Composite;

/**
 * Preference node for the task tag settings
 */
public class TaskTagsPreferenceNode extends PreferenceNode
{
    /**
     * Constructor
     */
    public TaskTagsPreferenceNode()
    {
        setId(PreferenceConstants.TASK_TAGS);
        setParentId("synetia.ui.editor");
        setName(Messages.editor_pref_task_tags);
        setDescription(Messages.editor_pref_task_tags_desc);
    }

    @Override
    public PreferencePage buildPage(Composite parent)
    {
        // The page loads its initial values from the store passed here and later writes back
        // through save.
        return new TaskTagsPreferencePage(parent, this, getPreferenceStore());
    }
}
