/*
 * Drives a connection against a live host. Each test builds a connection through a
 * ConnectionManager stored in a temporary directory, signs on, and then uses ConnectionUtilities
 * for library lists, IFS reads, source members and object locks before disconnecting. A
 * class-level probe turns every test into a skipped one when the proxy property is missing or its
 * host cannot be opened in time.
 */
package synetia.connection.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import synetia.common.model.IConnection;

/**
 * The connection job against a host: the IBM i stand-in (stubs/ibmi), reached through JTOpen's
 * proxy mode with -Dcom.ibm.as400.access.AS400.proxyServer=HOST:PORT. Skipped without it.
 */
class HostConnectionTest {

	private static final String PROXY = "com.ibm.as400.access.AS400.proxyServer"; //$NON-NLS-1$
	private static final String MEMBER = "/QSYS.LIB/DEMOLIB.LIB/QRPGLESRC.FILE/HOSTTEST.MBR"; //$NON-NLS-1$

	@TempDir
	File dir;

	private final ConnectionUtilities utilities = new ConnectionUtilities();

	@BeforeAll
	static void hostReachable() {
		String proxy = System.getProperty(PROXY, ""); //$NON-NLS-1$
		assumeTrue(!proxy.isEmpty(), "no host: " + PROXY + " not set"); //$NON-NLS-1$ //$NON-NLS-2$
		// The property is HOST or HOST:PORT; without a port part the probe uses 3470, and connect
		// gives up after 2000 milliseconds.
		String[] hostPort = proxy.split(":"); //$NON-NLS-1$
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(hostPort[0], hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 3470), 2000);
		} catch (Exception e) {
			// Any failure inside the try, including a port that is not a number, becomes a skip
			// rather than a test failure.
			assumeTrue(false, "host " + proxy + " not reachable"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private IConnection connection(String pName) throws Exception {
		ConnectionManager manager = new ConnectionManager();
		manager.setStorage(new File(dir, ConnectionManager.FILE_NAME));
		IConnection connection = manager.create(pName, "localhost", false); //$NON-NLS-1$
		connection.setUsername("DEMO"); //$NON-NLS-1$
		return connection;
	}

	@Test
	void signOnChecksThePassword() throws Exception {
		IConnection connection = connection("WRONG"); //$NON-NLS-1$
		// A rejected sign-on must throw and leave the connection disconnected; the same object can
		// then connect with the right password, and ping reports false once it is disconnected.
		assertThrows(Exception.class, () -> connection.connect("wrong")); //$NON-NLS-1$
		assertFalse(connection.isConnected());
		connection.connect("demo1234"); //$NON-NLS-1$
		assertTrue(connection.ping());
		connection.disconnect();
		assertFalse(connection.ping());
	}

	@Test
	void libraryListMembersAndLocksOnTheHost() throws Exception {
		IConnection connection = connection("DEMO"); //$NON-NLS-1$
		// The custom libraries are set before connect so that the sign-on applies them;
		// getLibraryList must then return exactly that list.
		connection.setReplaceUserLibraryList(true);
		connection.setCustomUserLibraries(Arrays.asList("QGPL", "DEMOLIB")); //$NON-NLS-1$ //$NON-NLS-2$
		connection.connect("demo1234"); //$NON-NLS-1$
		try {
			assertEquals(Arrays.asList("QGPL", "DEMOLIB"), utilities.getLibraryList(connection)); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("DEMOLIB", utilities.getCurrentLibrary(connection)); //$NON-NLS-1$
			assertTrue(utilities.loadIFSFile(connection, "/home/DEMO/readme.txt", null).toString().contains("DEMO")); //$NON-NLS-1$ //$NON-NLS-2$

			// A member left by an earlier run is removed first, so the create below does not meet
			// an existing member.
			if (utilities.doesMemberExist(connection, MEMBER))
				utilities.deleteSourceMember(connection, MEMBER);
			utilities.createSourceMember(connection, "DEMOLIB", "QRPGLESRC", "HOSTTEST", "RPGLE", "Host test"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			assertTrue(utilities.doesMemberExist(connection, MEMBER));
			String[] exclusive = { "*EXCL", "*EXCLRD" }; //$NON-NLS-1$ //$NON-NLS-2$
			// isMemberLocked matches only the lock kinds it is given: after ALCOBJ takes an
			// *EXCLRD lock, the pair *EXCL and *EXCLRD matches but *SHRRD alone does not, and
			// DLCOBJ releases it.
			assertFalse(utilities.isMemberLocked(connection, MEMBER, exclusive));
			utilities.executeRemoteCommand(connection, "ALCOBJ OBJ((DEMOLIB/QRPGLESRC *FILE *EXCLRD HOSTTEST)) WAIT(1)"); //$NON-NLS-1$
			assertTrue(utilities.isMemberLocked(connection, MEMBER, exclusive));
			assertFalse(utilities.isMemberLocked(connection, MEMBER, new String[] { "*SHRRD" })); //$NON-NLS-1$
			utilities.executeRemoteCommand(connection, "DLCOBJ OBJ((DEMOLIB/QRPGLESRC *FILE *EXCLRD HOSTTEST))"); //$NON-NLS-1$
			assertFalse(utilities.isMemberLocked(connection, MEMBER, exclusive));

			// Creating the same member a second time must fail with a message that mentions
			// CPF7306; the member is then deleted so nothing is left on the host.
			Exception failed = assertThrows(Exception.class,
					() -> utilities.createSourceMember(connection, "DEMOLIB", "QRPGLESRC", "HOSTTEST", "RPGLE", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			assertTrue(failed.getMessage().contains("CPF7306"), failed.getMessage()); //$NON-NLS-1$
			utilities.deleteSourceMember(connection, MEMBER);
			assertFalse(utilities.doesMemberExist(connection, MEMBER));
		} finally {
			// Disconnect sits in finally, so a failed assertion still ends the host session.
			connection.disconnect();
		}
	}
}
