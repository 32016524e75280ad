/*
 * Keeps a set of Preference objects and a preference store, and hands both to
 * PreferencePageBuilder to build its page. It then answers isValid by asking that page. buildPage
 * must run before isValid, because page stays null until then and isValid would throw
 * NullPointerException.
 */
package synetia.ui.pref.api;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import synetia.ui.pref.PreferencePageBuilder;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.widgets.Composite;

public class PreferenceNode extends AbstractPreferenceNode {
	protected IEclipsePreferences preferenceStore;
	/**
	 * A HashSet: Preference does not override equals or hashCode, so duplicates are judged by
	 * identity and iteration order does not follow insertion order.
	 */
	protected Set<Preference> preferences = new HashSet<>();
	protected PreferencePage page;

	/**
	 * @return an unmodifiable view of the internal preference set
	 */
	public Set<Preference> getPreferences() {
		return Collections.unmodifiableSet(this.preferences);
	}

	/**
	 * Replaces the internal preference set with the given preferences.
	 */
	public PreferenceNode setPreferences(final Set<Preference> preferences) {
		this.preferences.clear();
		this.preferences.addAll(preferences);
		return this;
	}

	public PreferenceNode addPreference(final Preference p) {
		this.preferences.add(p);
		return this;
	}

	@Override
	public PreferencePage buildPage(final Composite parent) {
		page = new PreferencePageBuilder().buildPreferencePage(preferenceStore, this, parent);
		return page;
	}

	@Override
	public boolean isValid() {
		return page.isValid();
	}

	@Override
	public IPreferenceNode setPreferenceStore(IEclipsePreferences preferenceStore) {
		this.preferenceStore = preferenceStore;
		return this;
	}

	@Override
	public IEclipsePreferences getPreferenceStore() {
		return preferenceStore;
	}
}
