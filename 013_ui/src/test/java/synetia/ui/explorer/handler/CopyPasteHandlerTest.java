/*
 * Runs CopyHandler with a stubbed selection service and then asks PasteHandler.canExecute about
 * tree selections of a library, a source file and a member. The two handlers share state only
 * through partContext: CopyHandler stores a CopySelection there, each copy replaces the one
 * before, and paste reads it from the part.
 */
package synetia.ui.explorer.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IRemoteObject.Attribute;
import synetia.common.model.IRemoteObject.Type;
import synetia.common.model.QSYSObject;
import synetia.common.model.SourceMember;
import synetia.ui.explorer.CopySelection;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.junit.jupiter.api.Test;
import org.osgi.service.log.LogService;

/**
 * Copy keeps the selected members or objects in the explorer part; Paste is offered for copied
 * members on a source file or member, and for copied objects on a library only.
 */
class CopyPasteHandlerTest {

	/**
	 * Each interface method returns the map's value under its name, or null if the name is absent.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T stub(Class<T> type, Map<String, Object> answers) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, method, args) -> answers.get(method.getName()));
	}

	private static final IConnection DEV = stub(IConnection.class, Map.of("getName", "DEV")); //$NON-NLS-1$ //$NON-NLS-2$

	private static IResource resource(String path) {
		Path p = new Path("/RemoteFileSystem/DEV" + path); //$NON-NLS-1$
		return stub(IResource.class, Map.of("getName", p.lastSegment(), "getFullPath", p)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * JUnit makes a new instance for each test method by default, so every test starts with an
	 * empty context and nothing copied.
	 */
	private final IEclipseContext partContext = EclipseContextFactory.create();
	/**
	 * The part only answers getContext, which is how both handlers reach the shared context.
	 */
	private final MPart part = stub(MPart.class, Map.of("getContext", partContext)); //$NON-NLS-1$
	private final PasteHandler paste = new PasteHandler();

	/**
	 * The handler is not built by injection, so its logger field is set to a proxy that does
	 * nothing; execute receives null as its first argument.
	 */
	private void copy(Object... selected) throws Exception {
		CopyHandler handler = new CopyHandler();
		Field logger = CopyHandler.class.getDeclaredField("logger"); //$NON-NLS-1$
		logger.setAccessible(true);
		logger.set(handler, stub(LogService.class, Map.of()));
		handler.execute(null, part, stub(ESelectionService.class, Map.of("getSelection", new StructuredSelection(selected)))); //$NON-NLS-1$
	}

	/**
	 * Asks whether paste is possible on a one-element tree selection of target.
	 */
	private boolean pasteOn(Object target) {
		return paste.canExecute(new TreeSelection(new TreePath(new Object[] { target })), part);
	}

	@Test
	void pasteTargetsFollowWhatWasCopied() throws Exception {
		IRemoteObject demolib = QSYSObject.create(DEV, resource("/QSYS.LIB/DEMOLIB.LIB"), Type.library, "*LIB", null, ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IRemoteObject srcFile = QSYSObject.create(DEV, resource("/QSYS.LIB/DEMOLIB.LIB/QRPGLESRC.FILE"), Type.file, "*FILE", //$NON-NLS-1$ //$NON-NLS-2$
				Attribute.sourcefile, "PF"); //$NON-NLS-1$
		SourceMember hello = new SourceMember(DEV, resource("/QSYS.LIB/DEMOLIB.LIB/QRPGLESRC.FILE/HELLO.MBR"), "RPGLE"); //$NON-NLS-1$ //$NON-NLS-2$
		SourceMember util = new SourceMember(DEV, resource("/QSYS.LIB/DEMOLIB.LIB/QRPGLESRC.FILE/UTIL.MBR"), "RPGLE"); //$NON-NLS-1$ //$NON-NLS-2$

		// With no CopySelection in the context, paste is not offered.
		assertFalse(pasteOn(srcFile), "nothing copied yet"); //$NON-NLS-1$

		copy(hello, util);
		CopySelection members = partContext.get(CopySelection.class);
		assertEquals("DEV", members.getConnectionName()); //$NON-NLS-1$
		// The copied values are the members' paths in selection order, and for members the type
		// stays null.
		assertEquals(List.of(hello.getPath(), util.getPath()), members.getValues());
		assertNull(members.getType());
		// Copied members can be pasted onto a source file or onto a member, but not onto a
		// library.
		assertTrue(pasteOn(srcFile));
		assertTrue(pasteOn(hello));
		assertFalse(pasteOn(demolib));

		// Copying a source file replaces the member copy and records type file; after that only
		// the library accepts a paste.
		copy(srcFile);
		assertEquals(Type.file, partContext.get(CopySelection.class).getType());
		assertTrue(pasteOn(demolib));
		assertFalse(pasteOn(srcFile));
		assertFalse(pasteOn(hello));
	}
}
