/*
 * Defines one node of the preferences dialog: its identity, parent link, description and sort
 * order, a preference store, a page built into a given parent composite, and a validity check.
 */
package synetia.ui.pref.api;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.widgets.Composite;

public interface IPreferenceNode
{
	String getId();

	IPreferenceNode setId(String id);

	String getName();

	IPreferenceNode setName(String name);

	String getParentId();

	IPreferenceNode setParentId(String parentId);

	String getDescription();

	IPreferenceNode setDescription(String description);

	IEclipsePreferences getPreferenceStore();

	IPreferenceNode setPreferenceStore(IEclipsePreferences preferenceStore);

	PreferencePage buildPage(Composite parent);

	boolean isValid();

	IPreferenceNode setOrder(int order);

	int getOrder();
}
