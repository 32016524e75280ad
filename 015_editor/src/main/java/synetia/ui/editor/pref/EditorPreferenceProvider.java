/*
 * Supplies the editor's preference nodes to the preferences service: an editor node with nine
 * typed settings, plus nodes for content types, templates, template sync and task tags. activate
 * builds the nodes from the bound content type registry and template service, so both must be
 * bound first. The nodes reach the service in activate when the service is already bound, or in
 * bindPreferenceService when it is bound later.
 */
package synetia.ui.editor.pref;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import synetia.i18n.Messages;
import synetia.services.api.IContentTypeRegistry;
import synetia.ui.editor.ITemplateService;
import synetia.ui.pref.api.IPreferenceNode;
import synetia.ui.pref.api.IPreferenceProvider;
import synetia.ui.pref.api.IPreferencesService;
import synetia.ui.pref.api.IValidator;
import synetia.ui.pref.api.Preference;
import synetia.ui.pref.api.PreferenceNode;
import synetia.ui.pref.api.ValidationException;

public class EditorPreferenceProvider implements IPreferenceProvider {

	/**
	 * Empty until activate fills it; bindPreferenceService relies on that to tell whether there is
	 * anything to add yet.
	 */
	private List<IPreferenceNode> preferenceNodes;
	
	private IPreferencesService service;
	
	private IContentTypeRegistry registry;
	
	private ITemplateService templateService;
	
	public EditorPreferenceProvider() {
		preferenceNodes = new LinkedList<IPreferenceNode>();
	}
	
	public void bindTemplateService(ITemplateService service) {
		this.templateService = service;
	}
	
	public void unbindTemplateService(ITemplateService service) {
		this.templateService = null;
	}
	
	void activate() {
		// This id is the parent id that ContentTypesPreferenceNode names.
		PreferenceNode editorNode = (PreferenceNode)(new PreferenceNode()).setId("synetia.ui.editor").setName(Messages.editor_pref_editor_title);
		editorNode.setPreferences(buildEditorPreferences());
		preferenceNodes.add(editorNode);
		// The registry and template service bound at this moment are handed to the nodes here.
		preferenceNodes.add(new ContentTypesPreferenceNode(registry));
		preferenceNodes.add(new TemplatesPreferenceNode(templateService));
		preferenceNodes.add(new TemplatesSyncPreferenceNode(templateService));
		preferenceNodes.add(new TaskTagsPreferenceNode());
		// Covers the case where the service was bound before activation.
		if(service!=null) {
			for(IPreferenceNode n : preferenceNodes) {
				service.add(n);
			}
		}
	}
	
	/**
	 * Builds preferences for the editor.
	 * @return the editor preferences
	 */
	private Set<Preference> buildEditorPreferences() {
		// The set keeps no order, so each preference carries its own order number, from 1 to 9.
		Set<Preference> preferences = new HashSet<Preference>();
		Preference preference = null;
		
		preference = new Preference();
		preference.setId("synetia.ui.editor.highlight");
		preference.setType(Boolean.class);
		preference.setName(Messages.editor_pref_editor_highlight);
		// Defaults are stored as strings even for Boolean and Integer types, for example "true"
		// here and "4" for tab width.
		preference.setValue(Boolean.TRUE.toString());
		preference.setOrder(1);
		preferences.add(preference);
		
		preference = new Preference();
		preference.setId("synetia.ui.editor.linenumbers"); //$NON-NLS-1$
		preference.setType(Boolean.class);
		preference.setName(Messages.editor_pref_editor_linenumbers);
		preference.setValue(Boolean.TRUE.toString());
		preference.setOrder(2);
		preferences.add(preference);
		
		preference = new Preference();
		preference.setId("synetia.ui.editor.spacesfortabs"); //$NON-NLS-1$
		preference.setType(Boolean.class);
		preference.setName(Messages.editor_pref_editor_spaces);
		preference.setValue(Boolean.TRUE.toString());
		preference.setOrder(3);
		preferences.add(preference);
		
		preference = new Preference();
		preference.setId("synetia.ui.editor.tabwidth"); //$NON-NLS-1$
		preference.setType(Integer.class);
		preference.setName(Messages.editor_pref_editor_tab);
		preference.setValue("4");
		preference.setOrder(4);
		preferences.add(preference);
		
		preference = new Preference();
		preference.setId("synetia.ui.editor.printmargin"); //$NON-NLS-1$
		preference.setType(Boolean.class);
		preference.setName(Messages.editor_pref_editor_print);
		preference.setValue(Boolean.TRUE.toString());
		preference.setOrder(5);
		preference.setDescription(Messages.editor_pref_editor_print_desc);
		preferences.add(preference);
		
		preference = new Preference();
		preference.setId("synetia.ui.editor.printmarginvalue"); //$NON-NLS-1$
		preference.setType(Integer.class);
		preference.setName(Messages.editor_pref_editor_margin);
		preference.setValue("80");
		preference.setOrder(6);
		preference.setDescription(Messages.editor_pref_editor_margin_desc);
		preferences.add(preference);
		
		preference = new Preference();
		preference.setId("synetia.ui.editor.line.number.incrementation");
		preference.setType(String.class);
		preference.setName(Messages.editor_pref_editor_inc);
		preference.setValue("1.00");
		preference.setOrder(7);
		// Accepts any text Double.parseDouble reads, such as the default "1.00" or "2.5"; "abc"
		// throws a ValidationException whose message ends with the rejected value.
		preference.addValidator(new IValidator() {
			public void validate(String value) throws ValidationException {
				try {
					Double.parseDouble(value);
				} catch(NumberFormatException nfe) {
					throw new ValidationException(Messages.editor_pref_editor_inc_error+value, nfe);
				}
			}
		});
		preferences.add(preference);
		
		preference = new Preference();
		preference.setId("synetia.ui.editor.endjob.delay");
		preference.setType(Integer.class);
		preference.setName(Messages.editor_pref_editor_endjob);
		preference.setValue("30");
		preference.setOrder(8);
		preferences.add(preference);
		
		preference = new Preference();
		preference.setId("synetia.ui.editor.retain5250sourcecoloring"); //$NON-NLS-1$
		preference.setType(Boolean.class);
		preference.setName(Messages.EditorPreferenceProvider_retain_5250_colr);
		preference.setValue(Boolean.FALSE.toString());
		preference.setOrder(9);
		preferences.add(preference);
		return preferences;
	}

	public void bindPreferenceService(IPreferencesService service) {
		this.service = service;
		// The nodes exist only after activate, so this adds them now only if activate has already
		// run; each bind adds them again.
		if(!preferenceNodes.isEmpty()) {
			for(IPreferenceNode n : preferenceNodes) {
				service.add(n);
			}
		}
	}
	
	public void unbindPreferenceService(IPreferencesService service) {
		// Nodes already added stay registered with the service.
		this.service = null;
	}
	
	public void bindContentTypeRegistry(IContentTypeRegistry registry) {
		this.registry = registry;
	}

	public void unbindContentTypeRegistry(IContentTypeRegistry registry) {
		this.registry = null;
	}
	
}
