/*
 * Calls UserActionMenuContribution's private isActionValidForSelection by reflection, with tree
 * selections built from a member and a library on a stubbed DEV connection. It checks which
 * selections offer an action whose type flags are all off apart from the one for members.
 */
package synetia.ui.explorer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.QSYSObject;
import synetia.common.model.SourceMember;
import synetia.ui.useraction.UserAction;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.junit.jupiter.api.Test;

/**
 * Which user actions the explorer's menu offers for a selection.
 */
class UserActionMenuContributionTest {

	@SuppressWarnings("unchecked")
	private static <T> T stub(Class<T> type, Map<String, Object> answers) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, method, args) -> answers.get(method.getName()));
	}

	private static final IConnection CONNECTION = stub(IConnection.class, Map.of("getName", "DEV")); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * The path is prefixed with /RemoteFileSystem/DEV, and the name is its last segment, for
	 * example HELLO.MBR.
	 */
	private static IResource resource(String path) {
		Path p = new Path("/RemoteFileSystem/DEV" + path); //$NON-NLS-1$
		return stub(IResource.class, Map.of("getName", p.lastSegment(), "getFullPath", p)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Each selected object becomes its own one-segment TreePath, so the selection keeps the order
	 * given.
	 */
	private static boolean offered(UserAction action, Object... selected) throws Exception {
		Method valid = UserActionMenuContribution.class.getDeclaredMethod("isActionValidForSelection", UserAction.class, //$NON-NLS-1$
				TreeSelection.class);
		valid.setAccessible(true);
		TreePath[] paths = new TreePath[selected.length];
		for (int i = 0; i < selected.length; i++) {
			paths[i] = new TreePath(new Object[] { selected[i] });
		}
		return (Boolean) valid.invoke(new UserActionMenuContribution(), action, new TreeSelection(paths));
	}

	@Test
	void memberActionIsOfferedForMembersOnly() throws Exception {
		SourceMember member = new SourceMember(CONNECTION, resource("/QSYS.LIB/DEMOLIB.LIB/QRPGLESRC.FILE/HELLO.MBR"), "RPGLE"); //$NON-NLS-1$ //$NON-NLS-2$
		IRemoteObject library = QSYSObject.create(CONNECTION, resource("/QSYS.LIB/DEMOLIB.LIB"), IRemoteObject.Type.library, //$NON-NLS-1$
				"*LIB", null, ""); //$NON-NLS-1$ //$NON-NLS-2$
		// as the dialog stores it with only "Members" checked
		UserAction stamp = new UserAction();
		// setValidForMember is not called, so the member case rests on UserAction's default.
		stamp.setValidForAll(false);
		stamp.setValidForLibrary(false);
		stamp.setValidForObject(false);
		stamp.setValidForIFS(false);

		assertTrue(offered(stamp, member));
		// A library must be rejected when only members are allowed.
		assertFalse(offered(stamp, library));
		// the first element that decides wins
		assertFalse(offered(stamp, library, member));

		// With valid-for-all switched on, the type flags no longer decide and the library is
		// offered.
		stamp.setValidForAll(true);
		assertTrue(offered(stamp, library));
	}
}
