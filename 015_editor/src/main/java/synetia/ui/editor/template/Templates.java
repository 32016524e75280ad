package synetia.ui.editor.template;

import java.util.ArrayList;
import java.util.List;

import synetia.ui.editor.Template;

/**
 * The root element of the template XML file.
 */
public class Templates {

	private List<Template> templates = new ArrayList<Template>();

	public List<Template> getTemplates() {
		// XStream leaves the field null for an empty <templates/> element.
		return templates == null ? new ArrayList<Template>() : templates;
	}

	public void setTemplates(List<Template> templates) {
		// Stored as given, null included; the getter returns an empty list instead of null.
		this.templates = templates;
	}
}
