package synetia.ui.editor.pref;

import synetia.i18n.Messages;
import synetia.ui.editor.ITemplateService;
import synetia.ui.pref.api.PreferenceNode;
import synetia.ui.pref.api.PreferencePage;

import org.eclipse.swt.widgets.Composite;

/**
 * This node element allows to manage any internal templates that are available to 
 * insert code into the code editors and creates it.
 * 
 * For the internal structure must be referenced to a services component to allow linking
 * the user actions to some executable operations.
 */

public class TemplatesPreferenceNode extends PreferenceNode {
	
	private ITemplateService templateService;
	
	/**
	 * This constructor load the main properties for the node.
	 * 
	 * @param templateService The component to work with templates
	 */
	public TemplatesPreferenceNode(final ITemplateService templateService) {
		// The service is kept only to hand it to each page this node builds.
		this.templateService = templateService;
		// The sync node names this id as its parent, so changing it detaches that child page.
		this.setId("synetia.ui.editor.templates");
		this.setName(Messages.editor_pref_template_title);
		this.setDescription(Messages.editor_pref_template_desc);
		// This node sits under the node with id synetia.ui.editor.
		this.setParentId("synetia.ui.editor");
	}
	
	/**
	 * Creates a new view of this particularly node estructure.
	 * 
	 * @param parent Local composite of innovator
	 * @return A new preference page for templates.
	 */
	@Override
	public PreferencePage buildPage(Composite parent) {
		// Each call builds a new page, which reads the template list from the service when it is
		// created.
		TemplatesPagePreferencePage page = new TemplatesPagePreferencePage(parent, this, templateService);
		return page;
	}

}
