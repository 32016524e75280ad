/*
 * Contract for reading and storing a remote object's compile settings as Properties.
 */
package synetia.ui.compile;

import java.util.Properties;

import synetia.common.model.IRemoteObject;

public interface CompileSettingsProvider {

	Properties get(IRemoteObject remoteObject);

	void save(IRemoteObject remoteObject, Properties settings);
}
