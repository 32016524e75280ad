package synetia.ui.editor.pref;

import synetia.i18n.Messages;
import synetia.ui.editor.ITemplateService;
import synetia.ui.pref.api.PreferenceNode;
import synetia.ui.pref.api.PreferencePage;

import org.eclipse.swt.widgets.Composite;

/**
 * This node element allows to manage the synchronization of templates that are available to
 * insert code into the code editors and creates it.
 * 
 * For the internal structure must be referenced to a services component to allow linking
 * the user actions to some executable operations.
 */

public class TemplatesSyncPreferenceNode extends PreferenceNode {

	private ITemplateService templateService;
	
	/**
	 * This constructor will load the main properties for this node.
	 * 
	 * @param templateService The component to work with templates
	 */
	public TemplatesSyncPreferenceNode(final ITemplateService templateService) {
		// The service is kept only to hand it to each page this node builds.
		this.templateService = templateService;
		this.setId("synetia.ui.editor.templates.sync");
		this.setName(Messages.editor_pref_template_sync_title);
		this.setDescription(Messages.editor_pref_template_sync_desc);
		// Parent id is the templates node id, so sync shows as its child page.
		this.setParentId("synetia.ui.editor.templates");
	}

	/**
	 * Creates a new view of this particularly node structure.
	 * 
	 * @param parent Local composite of innovator
	 * @return A new preference page for templates
	 */
	@Override
	public PreferencePage buildPage(Composite parent) {
		// Each call builds a new page, which reads its values from the preference store when it is
		// created.
		TemplatesSyncPreferencePage page = new TemplatesSyncPreferencePage(parent, this, templateService);
		return page;
	}

}
