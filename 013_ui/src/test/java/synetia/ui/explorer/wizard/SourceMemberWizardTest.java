/*
 * Runs the source member wizard against proxy stubs for the workspace store, the connection
 * manager and the host utilities. The stubs are put into the wizard's private fields by reflection
 * before postConstruct reads the selection. A wizard dialog is created on a throwaway shell so the
 * page controls exist and can be filled through their private fields. Finish is pressed twice:
 * first with an empty name, where the recorded host calls must stay empty, then with a name and a
 * type, where the host stub records its arguments and throws. The thrown message must then be the
 * page error, unchanged.
 */
package synetia.ui.explorer.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IRemoteObject.Attribute;
import synetia.common.model.IRemoteObject.Type;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.QSYSObject;
import synetia.connection.api.IConnectionManager;
import synetia.connection.api.IConnectionUtilities;
import synetia.i18n.Messages;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * The source member wizard, started on a selected source file: it preselects library and file,
 * refuses an empty member name without asking the host, hands name and type upper-cased to the host
 * and keeps the host's refusal on the page. Needs a display.
 */
class SourceMemberWizardTest {

	/**
	 * The host stub throws exactly this text, and the last assertion expects the same string as
	 * the page error, so the wizard shows the exception message without adding to it.
	 */
	private static final String REFUSAL = "CPD0078: Value '1BAD!' for parameter MBR not a valid name."; //$NON-NLS-1$

	/**
	 * Each interface call is answered from the map by method name, whatever its arguments. An
	 * unlisted method returns null, which a proxy cannot turn into a primitive result, so any
	 * boolean or int method the wizard calls must be in the map.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T stub(Class<T> type, Map<String, Object> answers) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, method, args) -> answers.get(method.getName()));
	}

	/**
	 * The name is the last segment of the full path: "/QSYS.LIB/DEMOLIB.LIB" gives the name
	 * DEMOLIB.LIB and the path /RemoteFileSystem/DEV/QSYS.LIB/DEMOLIB.LIB.
	 */
	private static IResource resource(String path) {
		Path p = new Path("/RemoteFileSystem/DEV" + path); //$NON-NLS-1$
		return stub(IResource.class, Map.of("getName", p.lastSegment(), "getFullPath", p)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The field is looked up on the target's own class only, so a field declared in a superclass
	 * throws NoSuchFieldException instead of being set.
	 */
	private static void set(Object target, String field, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	private static Object get(Object target, String field) throws Exception {
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(target);
	}

	@Test
	void finishChecksTheNameAndKeepsTheHostsRefusal() throws Exception {
		// isConnected is listed because a boolean method left out of the map would answer null and
		// fail on unboxing.
		IConnection dev = stub(IConnection.class, Map.of("getName", "DEV", "isConnected", true)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IRemoteObject lib = QSYSObject.create(dev, resource("/QSYS.LIB/DEMOLIB.LIB"), Type.library, "*LIB", null, ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IRemoteObject file = QSYSObject.create(dev, resource("/QSYS.LIB/DEMOLIB.LIB/QRPGLESRC.FILE"), Type.file, "*FILE", //$NON-NLS-1$ //$NON-NLS-2$
				Attribute.sourcefile, "PF"); //$NON-NLS-1$
		// The store gives the same library and the one source file to every query, whatever the
		// arguments.
		IWorkspaceStore store = stub(IWorkspaceStore.class,
				Map.of("getLibrary", lib, "getLibraries", List.of(lib), "getObjects", List.of(file))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IConnectionManager manager = (IConnectionManager) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IConnectionManager.class }, (p, method, args) -> switch (method.getName()) {
				case "list" -> List.of(dev); //$NON-NLS-1$
				case "get" -> dev; //$NON-NLS-1$
				// Returning the third argument, the caller's default, makes every preference read
				// as unset.
				case "getPreference" -> args[2]; // the default //$NON-NLS-1$
				default -> null;
				});
		List<Object> sent = new ArrayList<>();
		IConnectionUtilities host = (IConnectionUtilities) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IConnectionUtilities.class }, (p, method, args) -> {
					// Everything after the first argument is recorded; for the refused finish the
					// test expects library, file, member, type and an empty text, in that order.
					sent.addAll(Arrays.asList(args).subList(1, args.length));
					throw new Exception(REFUSAL);
				});

		Shell shell = new Shell(Display.getDefault());
		try {
			SourceMemberWizard wizard = new SourceMemberWizard();
			set(wizard, "workspaceStore", store); //$NON-NLS-1$
			set(wizard, "connectionManager", manager); //$NON-NLS-1$
			set(wizard, "connUtil", host); //$NON-NLS-1$
			// The selection holds the source file itself, and from it the page must derive both
			// the library and the file shown.
			wizard.postConstruct(stub(ESelectionService.class, Map.of("getSelection", new StructuredSelection(file)))); //$NON-NLS-1$
			// create() builds the dialog and the page controls that the assertions and field
			// writes below reach.
			new WizardDialog(shell, wizard).create();
			SourceMemberWizardPage page = (SourceMemberWizardPage) wizard.getPages()[0];
			assertEquals("DEMOLIB", page.getLibraryName()); //$NON-NLS-1$
			assertEquals("QRPGLESRC", page.getSourceFileName()); //$NON-NLS-1$

			// The member name is still empty here.
			assertFalse(wizard.performFinish());
			assertEquals(Messages.ui_wizard_member_nomember, page.getErrorMessage());
			// The empty name is refused before any host call.
			assertEquals(List.of(), sent);

			((Text) get(page, "txtMemberName")).setText("1bad!"); //$NON-NLS-1$ //$NON-NLS-2$
			((Combo) get(page, "cmbAttribute")).setText("sqlrpgle"); //$NON-NLS-1$ //$NON-NLS-2$
			assertFalse(wizard.performFinish());
			// Name and type arrive upper-cased ("1bad!" becomes 1BAD!, "sqlrpgle" becomes
			// SQLRPGLE), even though the host then refuses the name.
			assertEquals(List.of("DEMOLIB", "QRPGLESRC", "1BAD!", "SQLRPGLE", ""), sent); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			assertEquals(REFUSAL, page.getErrorMessage());
		} finally {
			// Disposing the shell also disposes the dialog shell built on it, whether the test
			// passed or failed.
			shell.dispose();
		}
	}
}
