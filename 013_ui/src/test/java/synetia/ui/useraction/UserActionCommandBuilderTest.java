/*
 * Fills user action templates that contain ${...} variables, once for a stream file and once for a
 * program object, each on a proxy connection named DEV whose system carries the user DEVUSER. The
 * stream file test expects the path without the /RemoteFileSystem/DEV prefix and the base name
 * without its extension. It also expects a literal $ in the path to be left alone and a variable
 * with no value for this selection to be removed. The object test needs a workspace store in the
 * builder's private field, here a proxy that answers null to every call.
 */
package synetia.ui.useraction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.as400.access.AS400;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Map;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.StreamFile;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;

class UserActionCommandBuilderTest {

	@SuppressWarnings("unchecked")
	private static <T> T stub(Class<T> type, Map<String, Object> answers) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, method, args) -> answers.get(method.getName()));
	}

	@Test
	void streamFileVariablesAreFilledAndUnknownOnesDropped() {
		IConnection connection = stub(IConnection.class,
				Map.of("getName", "DEV", "getSystem", new AS400("localhost", "DEVUSER")));
		// The '$' in the folder name checks that text inside a value is not read as a variable.
		IResource resource = stub(IResource.class, Map.of("getName", "hello.sqlrpgle", "getFullPath",
				new Path("/RemoteFileSystem/DEV/home/a$b/hello.sqlrpgle")));
		StreamFile file = new StreamFile(connection, resource, IRemoteObject.Type.streamfile, false);

		// ${member} has no value for a stream file.
		String command = new UserActionCommandBuilder().buildCommand(
				"CRTSQLRPGI SRCSTMF('${ifspath}') OBJ(${basename}) TEXT('${streamfile} ${user} ${connection}') ${member}",
				file);

		// a '$' in a value stays as it is; a variable without value is removed
		assertEquals("CRTSQLRPGI SRCSTMF('/home/a$b/hello.sqlrpgle') OBJ(hello) TEXT('hello.sqlrpgle DEVUSER DEV') ",
				command);
	}

	@Test
	void objectSelectionFillsConnectionAndUser() throws Exception {
		IConnection connection = stub(IConnection.class,
				Map.of("getName", "DEV", "getSystem", new AS400("localhost", "DEVUSER")));
		IRemoteObject program = stub(IRemoteObject.class, Map.of("getConnection", connection, "getName", "PGM1",
				"getPath", "/QSYS.LIB/MYLIB.LIB/PGM1.PGM", "getType", IRemoteObject.Type.program));
		UserActionCommandBuilder builder = new UserActionCommandBuilder();
		Field store = UserActionCommandBuilder.class.getDeclaredField("workspaceStore");
		store.setAccessible(true);
		// An empty map makes every store call answer null.
		store.set(builder, stub(IWorkspaceStore.class, Map.of()));

		// The program type gives *PGM for ${type}.
		assertEquals("DSPOBJD OBJ(PGM1) OBJTYPE(*PGM) TEXT('DEVUSER DEV')", builder.buildCommand(
				"DSPOBJD OBJ(${object}) OBJTYPE(${type}) TEXT('${user} ${connection}')", program));
	}
}
