package synetia.ui.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.as400.access.AS400;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import synetia.common.model.IConnection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The service program info dialog's data, read from a host: the IBM i stand-in (stubs/ibmi) reached
 * through JTOpen's proxy mode with -Dcom.ibm.as400.access.AS400.proxyServer=HOST:PORT. Skipped
 * without it.
 */
class ServiceProgramInfoRetrieverTest {

	/**
	 * Read by JTOpen; the value is HOST or HOST:PORT.
	 */
	private static final String PROXY = "com.ibm.as400.access.AS400.proxyServer"; //$NON-NLS-1$

	@BeforeAll
	static void hostReachable() {
		// An unset property skips every test of the class instead of failing it.
		String proxy = System.getProperty(PROXY, ""); //$NON-NLS-1$
		assumeTrue(!proxy.isEmpty(), "no host: " + PROXY + " not set"); //$NON-NLS-1$ //$NON-NLS-2$
		String[] hostPort = proxy.split(":"); //$NON-NLS-1$
		try (Socket socket = new Socket()) {
			// Without a port 3470 is tried; the connect gives up after 2000 ms, and a port that
			// does not parse also ends in the catch below.
			socket.connect(new InetSocketAddress(hostPort[0], hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 3470), 2000);
		} catch (Exception e) {
			// An unreachable host skips the tests as well.
			assumeTrue(false, "host " + proxy + " not reachable"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static ServiceProgramInfo retrieve(AS400 system, String path) {
		// The connection answers only getSystem; every other method returns null.
		IConnection connection = (IConnection) Proxy.newProxyInstance(IConnection.class.getClassLoader(),
				new Class<?>[] { IConnection.class }, (p, method, args) -> method.getName().equals("getSystem") ? system : null); //$NON-NLS-1$
		ServiceProgramInfo info = new ServiceProgramInfo();
		// run is called on the test thread, so the info is filled when it returns.
		new ServiceProgramInfoRetriever(connection, info, path, null).run();
		return info;
	}

	@Test
	void readsHeaderModulesBoundProgramsAndExports() throws Exception {
		AS400 system = new AS400("localhost", "DEMO", "demo1234".toCharArray()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		try {
			ServiceProgramInfo info = retrieve(system, "/QSYS.LIB/DEMOLIB.LIB/DATEUTIL.SRVPGM"); //$NON-NLS-1$
			assertEquals("DATEUTIL", info.name); //$NON-NLS-1$
			assertEquals("DEMOLIB", info.library); //$NON-NLS-1$
			assertEquals("Date utilities", info.description); //$NON-NLS-1$
			assertEquals(2, info.modules.size());
			assertEquals("QC2LE", info.bounded.get(0).serviceProgram); //$NON-NLS-1$
			assertEquals(List.of("getToday", "addDays", "daysBetween"), info.procedures); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertEquals(List.of("dateFormat"), info.dataExports); //$NON-NLS-1$
			// The list of signatures holds just the current one.
			assertEquals(List.of(info.currentSignature), info.signatures);
			// a service program that does not exist: the host's message becomes the error
			assertThrows(RuntimeException.class, () -> retrieve(system, "/QSYS.LIB/DEMOLIB.LIB/NOSUCH.SRVPGM")); //$NON-NLS-1$
		} finally {
			// Ends the host sessions even when an assertion fails.
			system.disconnectAllServices();
		}
	}
}
