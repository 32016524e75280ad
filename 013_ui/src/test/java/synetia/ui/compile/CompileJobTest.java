package synetia.ui.compile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.StreamFile;
import synetia.connection.api.IConnectionUtilities;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;

/**
 * The library a compile's event file (EVFEVENT) is read from: the library of the command's output object, else the
 * connection's object library, else the current library.
 */
class CompileJobTest {

	@SuppressWarnings("unchecked")
	private static <T> T stub(Class<T> type, Map<String, Object> answers) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, method, args) -> answers.get(method.getName()));
	}

	private static String library(String objectLibrary, String command) throws Exception {
		// Only getName and getObjectLibrary are answered; an empty object library means none is
		// set.
		IConnection connection = stub(IConnection.class, Map.of("getName", "DEV", "getObjectLibrary", objectLibrary)); //$NON-NLS-1$ //$NON-NLS-2$
		IResource resource = stub(IResource.class, Map.of("getName", "hello.rpgle", "getFullPath", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				new Path("/RemoteFileSystem/DEV/home/hello.rpgle"))); //$NON-NLS-1$
		StreamFile source = new StreamFile(connection, resource, IRemoteObject.Type.streamfile, false);
		CompileJob job = new CompileJob();
		// The field is set by reflection, as no injection runs here. The stub answers CURLIB1 as
		// the current library.
		Field connUtil = CompileJob.class.getDeclaredField("connUtil"); //$NON-NLS-1$
		connUtil.setAccessible(true);
		connUtil.set(job, stub(IConnectionUtilities.class, Map.of("getCurrentLibrary", "CURLIB1"))); //$NON-NLS-1$ //$NON-NLS-2$
		// The method is called by reflection with the source and the command text.
		Method retrieve = CompileJob.class.getDeclaredMethod("retrieveEventFileLibrary", IRemoteObject.class, String.class); //$NON-NLS-1$
		retrieve.setAccessible(true);
		return (String) retrieve.invoke(job, source, command);
	}

	@Test
	void eventFileLibraryFollowsTheOutputObject() throws Exception {
		// The output keyword may be PGM or OBJ, in any case, and its library qualifier wins over
		// both fallbacks.
		assertEquals("OBJLIB", library("", "CRTBNDRPG SRCSTMF('/home/hello.rpgle') PGM(OBJLIB/HELLO) OPTION(*EVENTF)")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("SQLLIB", library("", "crtsqlrpgi srcstmf('/home/hello.rpgle') obj(SQLLIB/HELLO)")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// unqualified output object: the connection's object library, else the current library
		assertEquals("MYOBJ", library("MYOBJ", "CRTBNDRPG PGM(HELLO) OPTION(*EVENTF)")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// *CURLIB as qualifier, with no object library set, gives the current library.
		assertEquals("CURLIB1", library("", "CRTBNDRPG PGM(*CURLIB/HELLO) OPTION(*EVENTF)")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
