/*
 * Contract for named text attributes grouped into categories, with add, remove, listing overall or
 * per category, and a preferences node set by the caller.
 */
package synetia.services.api;

import java.util.List;

import synetia.common.model.TextAttribute;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public interface ITextAttributeService {

	public TextAttribute get(String name);
	
	public List<String> categories();
	
	public void add(TextAttribute attribute);

	public void remove(TextAttribute attribute);
	
	public List<TextAttribute> list();
	
	public List<TextAttribute> list(String category);
	
	public void setPreferences(IEclipsePreferences preferences);
}
