/*
 * Checks that ConnectionManager keeps its connections in a storage file. One manager writes
 * connection fields, library lists and a per-connection preference, and a second manager opened on
 * the same file in a JUnit temporary directory must read them all back; a third manager must then
 * miss a deleted connection. A duplicate name must be rejected and leave the first definition in
 * place.
 */
package synetia.connection.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import synetia.common.model.IConnection;

class ConnectionManagerTest {

	@TempDir
	File dir;

	/**
	 * setStorage is called right after construction, so each manager works on the given file only;
	 * building two managers on one file is how the tests read back what the first one wrote.
	 */
	private ConnectionManager manager(File file) {
		ConnectionManager manager = new ConnectionManager();
		manager.setStorage(file);
		return manager;
	}

	@Test
	void connectionsAreKeptAndReloaded() throws Exception {
		File file = new File(dir, ConnectionManager.FILE_NAME);
		ConnectionManager first = manager(file);
		IConnection dev = first.create("DEV", "dev.example", true);
		dev.setUsername("ME");
		dev.setListedLibraries(new HashSet<>(Arrays.asList("MYLIB", "QGPL")));
		dev.setCustomUserLibraries(Arrays.asList("LIB1", "LIB2"));
		dev.setReplaceUserLibraryList(true);
		dev.setObjectLibrary("OBJLIB");
		// The setter changes are written through update before the second manager reads the file.
		first.update(dev);
		first.create("ALPHA", "alpha.example", false);
		first.setPreference(dev, "new.member.attribute", "CLLE");

		ConnectionManager second = manager(file);
		// list is expected in name order: ALPHA comes first although DEV was created first.
		assertEquals(Arrays.asList("ALPHA", "DEV"), second.list().stream().map(IConnection::getName).toList());
		IConnection reloaded = second.get("DEV");
		assertEquals("dev.example", reloaded.getSystemName());
		assertTrue(reloaded.isSecure());
		assertEquals("ME", reloaded.getUsername());
		assertEquals(new HashSet<>(Arrays.asList("MYLIB", "QGPL")), reloaded.getListedLibraries());
		assertEquals(Arrays.asList("LIB1", "LIB2"), reloaded.getCustomUserLibraries());
		assertTrue(reloaded.isReplaceUserLibraryList());
		assertEquals("OBJLIB", reloaded.getObjectLibrary());
		// The connected state is not restored from the file, so a reloaded connection starts
		// disconnected.
		assertFalse(reloaded.isConnected());
		assertEquals("CLLE", second.getPreference(reloaded, "new.member.attribute", "RPGLE"));
		// ALPHA has no stored preference, so the given default RPGLE comes back.
		assertEquals("RPGLE", second.getPreference(second.get("ALPHA"), "new.member.attribute", "RPGLE"));

		second.delete("ALPHA");
		assertNull(manager(file).get("ALPHA"));
	}

	@Test
	void namesAreUnique() throws Exception {
		ConnectionManager manager = manager(new File(dir, ConnectionManager.FILE_NAME));
		manager.create("DEV", "dev.example", false);
		assertThrows(Exception.class, () -> manager.create("DEV", "other.example", false));
		assertEquals("dev.example", manager.get("DEV").getSystemName());
	}
}
