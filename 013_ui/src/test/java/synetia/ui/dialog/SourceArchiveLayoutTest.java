package synetia.ui.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IRemoteObject.Attribute;
import synetia.common.model.IRemoteObject.Type;
import synetia.common.model.QSYSObject;
import synetia.common.model.SourceMember;
import synetia.ui.explorer.handler.ImportToSourceFileRunner;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;

/**
 * Export writes a member as FILE/MEMBER.TYPE; importing such an archive into a library puts each
 * entry into the source file of its folder (SOURCES without one), into a source file as it is,
 * with names cut to 10 characters and other characters made '_'.
 */
class SourceArchiveLayoutTest {

	/**
	 * Each call is answered from the map by method name; unlisted methods return null, which fails
	 * for primitive return types.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T stub(Class<T> type, Map<String, Object> answers) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, method, args) -> answers.get(method.getName()));
	}

	private static final IConnection DEV = stub(IConnection.class, Map.of("getName", "DEV")); //$NON-NLS-1$ //$NON-NLS-2$

	private static IResource resource(String path) {
		// Resources sit under /RemoteFileSystem/DEV; the expected member paths below start at
		// /QSYS.LIB without that prefix.
		Path p = new Path("/RemoteFileSystem/DEV" + path); //$NON-NLS-1$
		return stub(IResource.class, Map.of("getName", p.lastSegment(), "getFullPath", p)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The member an archive entry is imported to, as the runner names it. */
	private static String importedTo(IRemoteObject target, String entry) throws Exception {
		// buildMemberPath takes the target, the entry's last segment and the whole entry name.
		Method build = ImportToSourceFileRunner.class.getDeclaredMethod("buildMemberPath", IRemoteObject.class, String.class, //$NON-NLS-1$
				String.class);
		build.setAccessible(true);
		// The archive is only handed to the constructor; the member path is what is checked.
		return (String) build.invoke(new ImportToSourceFileRunner(target, new File("sources.zip")), target, //$NON-NLS-1$
				new File(entry).getName(), entry);
	}

	@Test
	void exportedEntriesImportBackToTheirMembers() throws Exception {
		SourceMember hello = new SourceMember(DEV, resource("/QSYS.LIB/DEMOLIB.LIB/QRPGLESRC.FILE/HELLO.MBR"), "RPGLE"); //$NON-NLS-1$ //$NON-NLS-2$
		// With both flags true the entry is lower case inside its file's folder, with both false
		// upper case and bare.
		String entry = ExportDialog.entryName(hello, true, true);
		assertEquals("qrpglesrc/hello.rpgle", entry); //$NON-NLS-1$
		assertEquals("HELLO.RPGLE", ExportDialog.entryName(hello, false, false)); //$NON-NLS-1$

		IRemoteObject qgpl = QSYSObject.create(DEV, resource("/QSYS.LIB/QGPL.LIB"), Type.library, "*LIB", null, ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Into a library: the folder names the source file, the member name goes upper case.
		assertEquals("/QSYS.LIB/QGPL.LIB/QRPGLESRC.FILE/HELLO.MBR", importedTo(qgpl, entry)); //$NON-NLS-1$
		// No folder means SOURCES; "my-program-1" becomes "MY_PROGRAM_1", 12 characters, cut to
		// the 10 of "MY_PROGRAM".
		assertEquals("/QSYS.LIB/QGPL.LIB/SOURCES.FILE/MY_PROGRAM.MBR", importedTo(qgpl, "my-program-1.rpgle")); //$NON-NLS-1$ //$NON-NLS-2$

		IRemoteObject source = QSYSObject.create(DEV, resource("/QSYS.LIB/QGPL.LIB/QIMPSRC.FILE"), Type.file, "*FILE", //$NON-NLS-1$ //$NON-NLS-2$
				Attribute.sourcefile, "PF"); //$NON-NLS-1$
		// Into a source file the folder is ignored and the member lands in QIMPSRC.
		assertEquals("/QSYS.LIB/QGPL.LIB/QIMPSRC.FILE/HELLO.MBR", importedTo(source, entry)); //$NON-NLS-1$
	}
}
