/*
 * Creates two libraries, a source file, two programs and two members on one proxy connection, adds
 * them all to a fresh store and checks its lookups. DEMOLIB's objects come back as the program and
 * then the source file, although the file was added first. That matches name order (HELLO before
 * QRPGLESRC), and the members likewise come back as HELLO and then UTIL. Removing the source file
 * must drop it from its library's objects and leave no members under it.
 */
package synetia.ui.workspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IRemoteObject.Attribute;
import synetia.common.model.IRemoteObject.Type;
import synetia.common.model.QSYSObject;
import synetia.common.model.SourceMember;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;

/**
 * The explorer's tree lives in the store under the QSYS paths the loaders build
 * ("/QSYS.LIB/LIB.LIB/FILE.FILE/MBR.MBR"): libraries, their objects and a source file's members.
 */
class WorkspaceStoreTest {

	/**
	 * Answers by method name from the map and returns null for anything else.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T stub(Class<T> type, Map<String, Object> answers) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, method, args) -> answers.get(method.getName()));
	}

	/**
	 * Only getName answers; every other call returns null.
	 */
	private static final IConnection DEV = stub(IConnection.class, Map.of("getName", "DEV")); //$NON-NLS-1$ //$NON-NLS-2$

	private static IResource resource(String path) {
		Path p = new Path("/RemoteFileSystem/DEV" + path); //$NON-NLS-1$
		return stub(IResource.class, Map.of("getName", p.lastSegment(), "getFullPath", p)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static IRemoteObject object(String path, Type type, Attribute attribute) {
		// The attribute text is the type's own abbreviation, and the description is empty.
		return QSYSObject.create(DEV, resource(path), type, type.abbr(), attribute, ""); //$NON-NLS-1$
	}

	@Test
	void browsesLibrariesObjectsAndMembers() {
		WorkspaceStore store = new WorkspaceStore();
		IRemoteObject demolib = object("/QSYS.LIB/DEMOLIB.LIB", Type.library, null); //$NON-NLS-1$
		IRemoteObject qgpl = object("/QSYS.LIB/QGPL.LIB", Type.library, null); //$NON-NLS-1$
		IRemoteObject srcFile = object("/QSYS.LIB/DEMOLIB.LIB/QRPGLESRC.FILE", Type.file, Attribute.sourcefile); //$NON-NLS-1$
		IRemoteObject pgm = object("/QSYS.LIB/DEMOLIB.LIB/HELLO.PGM", Type.program, null); //$NON-NLS-1$
		IRemoteObject other = object("/QSYS.LIB/QGPL.LIB/OTHER.PGM", Type.program, null); //$NON-NLS-1$
		SourceMember hello = new SourceMember(DEV, resource("/QSYS.LIB/DEMOLIB.LIB/QRPGLESRC.FILE/HELLO.MBR"), "RPGLE"); //$NON-NLS-1$ //$NON-NLS-2$
		SourceMember util = new SourceMember(DEV, resource("/QSYS.LIB/DEMOLIB.LIB/QRPGLESRC.FILE/UTIL.MBR"), "RPGLE"); //$NON-NLS-1$ //$NON-NLS-2$
		for (IRemoteObject o : List.of(demolib, qgpl, srcFile, pgm, other, hello, util))
			store.add(o);

		assertEquals(List.of(demolib, qgpl), store.getLibraries(DEV));
		assertSame(demolib, store.getLibrary(DEV, "DEMOLIB")); //$NON-NLS-1$
		// The library is found from a member two levels below it.
		assertSame(demolib, store.getLibrary(hello));
		// a library's objects leave out the library itself, other libraries' objects and members
		assertEquals(List.of(pgm, srcFile), store.getObjects(demolib));
		assertEquals(List.of(hello, util), store.getMembers(srcFile));
		// The member leads back to the source file that holds it.
		assertSame(srcFile, store.getSourceFile(DEV, util));

		store.remove(srcFile);
		assertEquals(List.of(pgm), store.getObjects(demolib));
		// A removed file keeps no members in the store.
		assertEquals(List.of(), store.getMembers(srcFile));
	}
}
