package synetia.ui.editor.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import synetia.common.model.IConnection;

import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;

/**
 * Each save of a member adds the next numbered snapshot (numbers compare as numbers, so .10
 * follows .9), and only the newest 20 are kept; the snapshots are what the restore wizard lists.
 */
class LocalHistoryPersistenceServiceTest {

	private static final String MEMBER = "/QSYS.LIB/DEMOLIB.LIB/QCLSRC.FILE/STARTUP.MBR";

	@Test
	void snapshotsAreNumberedAndTheOldestDropped() throws Exception {
		// the constructor asks the running platform for the state folder; the test gives its own
		Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
		// allocateInstance creates the object without running any constructor, so only the field
		// set below gets a value.
		LocalHistoryPersistenceService service = (LocalHistoryPersistenceService) unsafe
				.allocateInstance(LocalHistoryPersistenceService.class);
		Field location = LocalHistoryPersistenceService.class.getDeclaredField("bundleStateLocation");
		location.setAccessible(true);
		// A fresh temporary folder on each run, so snapshots from earlier runs cannot change the
		// count.
		location.set(service, new Path(Files.createTempDirectory("history").toString()));
		// The connection fake answers "DEMO" to every call.
		IConnection connection = (IConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IConnection.class }, (p, m, a) -> "DEMO");

		// 21 saves against a limit of 20, so exactly one snapshot, the first, has to go.
		for (int i = 1; i <= 21; i++) {
			service.save(connection, MEMBER, "PGM\n/* v" + i + " */\nENDPGM");
		}

		List<String> names = Arrays.stream(service.listHistoryFiles(connection, MEMBER)).map(File::getName)
				.collect(Collectors.toList());
		assertEquals(20, names.size());
		assertFalse(names.contains("STARTUP.MBR.1"));
		// Both .10 and .21 are kept, so the numbering goes on past 9.
		assertTrue(names.contains("STARTUP.MBR.10") && names.contains("STARTUP.MBR.21"));
		// This indexes into a second listing, so both calls must list the files in the same order.
		File newest = service.listHistoryFiles(connection, MEMBER)[names.indexOf("STARTUP.MBR.21")];
		assertEquals("PGM\n/* v21 */\nENDPGM", Files.readString(newest.toPath()));
		// A member that was never saved gives an empty array.
		assertEquals(0, service.listHistoryFiles(connection, "/QSYS.LIB/DEMOLIB.LIB/QCLSRC.FILE/NONE.MBR").length);
	}
}
