package synetia.ui.compile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.as400.access.AS400;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Map;

import synetia.common.model.IConnection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Parameter assist of the compile command dialogs: the command definition (QCDRCMDD) read from the host, here the
 * IBM i stand-in reached through -Dcom.ibm.as400.access.AS400.proxyServer=HOST:PORT. Skipped without it.
 */
class RemoteCommandParserTest {

	private static final String PROXY = "com.ibm.as400.access.AS400.proxyServer"; //$NON-NLS-1$

	@BeforeAll
	static void hostReachable() {
		// Without the property, the whole class is skipped, not failed.
		String proxy = System.getProperty(PROXY, ""); //$NON-NLS-1$
		assumeTrue(!proxy.isEmpty(), "no host: " + PROXY + " not set"); //$NON-NLS-1$ //$NON-NLS-2$
		String[] hostPort = proxy.split(":"); //$NON-NLS-1$
		try (Socket socket = new Socket()) {
			// Port 3470 when the property has none. The 2-second connect time-out keeps an
			// unreachable host from stalling the run.
			socket.connect(new InetSocketAddress(hostPort[0], hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 3470), 2000);
		} catch (Exception e) {
			// An unreachable host also skips the tests rather than failing them.
			assumeTrue(false, "host " + proxy + " not reachable"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Test
	void keywordsAndTheirValuesComeFromTheCommandDefinition() {
		AS400 system = new AS400("localhost", "DEMO", "demo1234".toCharArray()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Only isConnected and getSystem are answered. isConnected must be in the map, as a null
		// Boolean would throw when unboxed.
		IConnection connection = (IConnection) Proxy.newProxyInstance(IConnection.class.getClassLoader(),
				new Class<?>[] { IConnection.class },
				(p, method, args) -> Map.of("isConnected", true, "getSystem", system).get(method.getName())); //$NON-NLS-1$ //$NON-NLS-2$

		List<CommandParameter> parameters = RemoteCommandParser.loadCommandParameters(connection, "CRTBNDRPG"); //$NON-NLS-1$
		// orElseThrow fails the test if the definition has no OPTION keyword.
		CommandParameter option = parameters.stream().filter(p -> "OPTION".equals(p.keyword)).findFirst().orElseThrow(); //$NON-NLS-1$
		assertEquals("Compiler options", option.name); //$NON-NLS-1$
		assertTrue(option.options.stream().anyMatch(o -> "*EVENTF".equals(o.option)), option.options.toString()); //$NON-NLS-1$
		CommandParameter member = parameters.stream().filter(p -> "SRCMBR".equals(p.keyword)).findFirst().orElseThrow(); //$NON-NLS-1$
		// SRCMBR's first value is *PGM, so the values keep the order of the command definition.
		assertEquals("*PGM", member.options.get(0).option); //$NON-NLS-1$

		// a command the host does not know gives no assist instead of an error
		assertTrue(RemoteCommandParser.loadCommandParameters(connection, "CRTNOTHING").isEmpty()); //$NON-NLS-1$
		system.disconnectAllServices();
	}
}
