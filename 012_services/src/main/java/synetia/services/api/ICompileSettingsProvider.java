/*
 * Contract for a store of compile settings tied to Eclipse preferences: lookup by id, a default
 * for a remote object, creation, adding, removal and restoring defaults.
 */
package synetia.services.api;

import java.util.List;

import synetia.common.model.IRemoteObject;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public interface ICompileSettingsProvider {

	public ICompileSettings get(String id);

	public ICompileSettings getDefault(IRemoteObject object);

	public void add(ICompileSettings settings);

	public List<ICompileSettings> list();

	void setPreferences(IEclipsePreferences preferences);

	IEclipsePreferences getPreferences();

	ICompileSettings create();

	void remove(String id);

	void restoreDefaults();

}
