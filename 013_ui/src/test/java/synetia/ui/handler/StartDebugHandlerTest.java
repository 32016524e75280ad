/*
 * Calls the handler's private buildCommand by reflection with a stubbed connection and member, and
 * compares the process command lines it builds. The classpath is the given folder, then the
 * platform separator, then a wildcard. With a member, the program path is formed from the member's
 * library and member name: HELLO.MBR in QRPGLESRC.FILE of DEMOLIB.LIB becomes
 * /QSYS.LIB/DEMOLIB.LIB/HELLO.PGM, passed after -p.
 */
package synetia.ui.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;

import org.junit.jupiter.api.Test;

/**
 * The debugger is another program: the command line the handler starts it with, for a connection and for a source
 * member (whose program is debugged).
 */
class StartDebugHandlerTest {

	@Test
	void commandForConnectionAndForMembersProgram() throws Exception {
		// Only getSystemName and getUsername answer; any other call returns null.
		IConnection connection = proxy(IConnection.class, m -> m.equals("getSystemName") ? "localhost" : m.equals("getUsername") ? "DEMO" : null);
		IRemoteObject member = proxy(IRemoteObject.class, m -> m.equals("getPath") ? "/QSYS.LIB/DEMOLIB.LIB/QRPGLESRC.FILE/HELLO.MBR" : null);
		Method build = StartDebugHandler.class.getDeclaredMethod("buildCommand", IConnection.class, String.class, String.class, IRemoteObject.class);
		build.setAccessible(true);
		StartDebugHandler handler = new StartDebugHandler();

		// A null member leaves out -p and its value.
		assertEquals(List.of("java", "-cp", "/opt/jtopen" + File.separator + "*", "utilities.Debug", "-s", "localhost", "-u", "DEMO"),
				((ProcessBuilder) build.invoke(handler, connection, "java", "/opt/jtopen", null)).command());
		assertEquals(List.of("java", "-cp", "/opt/jtopen" + File.separator + "*", "utilities.Debug", "-s", "localhost", "-u", "DEMO", "-p",
				"/QSYS.LIB/DEMOLIB.LIB/HELLO.PGM"), ((ProcessBuilder) build.invoke(handler, connection, "java", "/opt/jtopen", member)).command());
	}

	/**
	 * Maps a method name to its result, so a proxy answers by name alone and ignores the
	 * arguments.
	 */
	interface Answer {
		Object answer(String method);
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Answer answer) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> answer.answer(m.getName()));
	}
}
