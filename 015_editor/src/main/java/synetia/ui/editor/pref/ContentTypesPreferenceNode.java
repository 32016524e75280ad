/*
 * Registers the content types page in the preferences tree under id
 * "synetia.ui.editor.contenttypes", as a child of the editor node, and builds a
 * ContentTypesPreferencePage on demand from the registry passed in.
 */
package synetia.ui.editor.pref;

import synetia.i18n.Messages;
import synetia.services.api.IContentTypeRegistry;
import synetia.ui.pref.api.PreferenceNode;
import synetia.ui.pref.api.PreferencePage;

import org.eclipse.swt.widgets.Composite;

public class ContentTypesPreferenceNode extends PreferenceNode {
	private final IContentTypeRegistry contentTypeRegistry;

	public  ContentTypesPreferenceNode(IContentTypeRegistry registry) {
		contentTypeRegistry = registry;
		setId("synetia.ui.editor.contenttypes"); //$NON-NLS-1$
		setName(Messages.editor_pref_contypes_name);
		setDescription(Messages.editor_pref_contypes_desc);
		// Matches the id of the editor node that EditorPreferenceProvider creates.
		setParentId("synetia.ui.editor"); //$NON-NLS-1$
	}

	public PreferencePage buildPage(Composite parent) {
		PreferencePage page = new ContentTypesPreferencePage(parent, this, contentTypeRegistry);
		return page;
	}
}
