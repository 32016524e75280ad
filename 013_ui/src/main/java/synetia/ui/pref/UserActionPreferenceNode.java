/*
 * Preference node for user actions. The constructor fixes its id, name and description and keeps
 * the given store, and buildPage hands that same store to a new UserActionPreferencePage each time
 * a page is requested.
 */
package synetia.ui.pref;

import synetia.i18n.Messages;
import synetia.ui.pref.api.PreferenceNode;
import synetia.ui.pref.api.PreferencePage;
import synetia.ui.useraction.IUserActionStore;

import org.eclipse.swt.widgets.Composite;

/**
 * A custom preference node to manage user actions.
 */
public class UserActionPreferenceNode extends PreferenceNode {

    private IUserActionStore userActionStore;

    public UserActionPreferenceNode(IUserActionStore userActionStore) {
        this.userActionStore = userActionStore;
        setId("synetia.ui.useraction");  //$NON-NLS-1$
        setName(Messages.ui_pref_useraction_name);
        setDescription(Messages.ui_pref_useraction_desc);
    }

    @Override
    public PreferencePage buildPage(Composite parent) {
        return new UserActionPreferencePage(parent, userActionStore);
    }

}
