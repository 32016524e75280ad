/*
 * Preference tree node that builds the colors and fonts page on demand, passing on the text
 * attribute service given at construction so the page can list and edit its attributes.
 */
package synetia.ui.pref;

import synetia.services.api.ITextAttributeService;
import synetia.ui.pref.api.PreferenceNode;
import synetia.ui.pref.api.PreferencePage;

import org.eclipse.swt.widgets.Composite;

public class ColorsFontsPreferenceNode extends PreferenceNode {

	private ITextAttributeService textAttributeService;

	public ColorsFontsPreferenceNode(ITextAttributeService textAttributeService) {
		this.textAttributeService = textAttributeService;
	}

	@Override
	public PreferencePage buildPage(Composite parent) {
		return new ColorsFontsPreferencePage(parent, textAttributeService);
	}

}
