/*
 * Checks that a properties file which cannot be parsed does not block writing. The file for a
 * source file object is pre-filled with a truncated XML map. Then put stores new properties, and
 * get must return them. The store's state location is pointed at a JUnit temporary directory, and
 * the object is a proxy that gives connection, path and name.
 */
package synetia.services.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.services.api.ObjectProperty;

import org.eclipse.core.runtime.IPath;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObjectPropertiesStoreTest {
	@TempDir
	Path state;

	@Test
	void unreadablePropertiesFileIsReplacedByPut() throws Exception {
		ObjectPropertiesStore store = new ObjectPropertiesStore();
		// Points the private field bundleStateLocation at the temporary directory through
		// reflection.
		Field location = ObjectPropertiesStore.class.getDeclaredField("bundleStateLocation");
		location.setAccessible(true);
		location.set(store, IPath.fromOSString(state.toString()));
		IConnection connection = (IConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IConnection.class }, (p, m, a) -> "getName".equals(m.getName()) ? "DEMO" : null);
		IRemoteObject file = (IRemoteObject) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IRemoteObject.class }, (p, m, a) -> "getConnection".equals(m.getName()) ? connection
						: "getPath".equals(m.getName()) ? "/QSYS.LIB/DEMOLIB.LIB/QRPGLESRC.FILE" : "getName".equals(m.getName()) ? "QRPGLESRC" : null);
		// The expected file sits under objectdescriptions, then the connection name, then the
		// object path with each slash turned into # and .properties added.
		File stored = state.resolve("objectdescriptions/DEMO/#QSYS.LIB#DEMOLIB.LIB#QRPGLESRC.FILE.properties").toFile();
		stored.getParentFile().mkdirs();
		Files.writeString(stored.toPath(), "<map><entry>"); // cut off while written
		Map<ObjectProperty, Object> properties = new HashMap<>();
		properties.put(ObjectProperty.rawchangedate, "0123456789abcdef");
		properties.put(ObjectProperty.textdescription, "RPG sources");
		store.put(file, properties);
		assertEquals("RPG sources", store.get(file).get(ObjectProperty.textdescription));
	}
}
