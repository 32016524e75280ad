/*
 * Sets the handler's private services by reflection and runs execute on a selection of two stream
 * files. lastUsedEditorService gives each path its own command id, commandService hands out
 * commands from a fresh CommandManager, and the logger records only the "Using command id "
 * messages. Those recorded lines, one per file in selection order, are what the test checks.
 */
package synetia.ui.explorer.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.StreamFile;
import synetia.services.api.ILastUsedEditorService;

import org.eclipse.core.commands.CommandManager;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.Test;
import org.osgi.service.log.LogService;

/**
 * Opening several stream files at once: each file opens with its own command.
 */
class ProxyOpenStreamFileHandlerTest {

	/**
	 * Each interface method returns the map's value under its name, or null if the name is absent.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T stub(Class<T> type, Map<String, Object> answers) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, method, args) -> answers.get(method.getName()));
	}

	private static final IConnection DEV = stub(IConnection.class, Map.of("getName", "DEV")); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * The resource's full path is /RemoteFileSystem/DEV followed by the given path, and its name
	 * is the last segment, for example hello.rpgle.
	 */
	private static StreamFile file(String path) {
		Path p = new Path("/RemoteFileSystem/DEV" + path); //$NON-NLS-1$
		IResource resource = stub(IResource.class, Map.of("getName", p.lastSegment(), "getFullPath", p)); //$NON-NLS-1$ //$NON-NLS-2$
		return new StreamFile(DEV, resource, IRemoteObject.Type.streamfile, false);
	}

	/**
	 * Looks only at fields declared on the target's own class, so fields of a superclass cannot be
	 * set this way.
	 */
	private static void set(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	@Test
	void eachSelectedFileOpensWithItsOwnCommand() throws Exception {
		// The keys lack the /RemoteFileSystem/DEV prefix, so a lookup only succeeds if the handler
		// passes the path in this form as getCommandId's second argument.
		Map<String, String> lastUsed = Map.of("/home/demo/hello.rpgle", "cmd.rpg", "/home/demo/readme.md", "cmd.md"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		List<String> opened = new ArrayList<>();
		// CommandManager.getCommand gives back a handle for any id, creating it on demand, so each
		// looked-up id yields a command.
		CommandManager commands = new CommandManager();
		ProxyOpenStreamFileHandler handler = new ProxyOpenStreamFileHandler();
		set(handler, "lastUsedEditorService", Proxy.newProxyInstance(getClass().getClassLoader(), //$NON-NLS-1$
				new Class<?>[] { ILastUsedEditorService.class }, (p, m, a) -> m.getName().equals("getCommandId") ? lastUsed.get(a[1]) : null)); //$NON-NLS-1$
		set(handler, "commandService", Proxy.newProxyInstance(getClass().getClassLoader(), //$NON-NLS-1$
				new Class<?>[] { ECommandService.class }, (p, m, a) -> m.getName().equals("getCommand") ? commands.getCommand((String) a[0]) : null)); //$NON-NLS-1$
		set(handler, "logger", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { LogService.class }, //$NON-NLS-1$
				(p, m, a) -> {
					// Only two-argument log calls whose second argument starts with that prefix
					// are recorded; every other call is ignored.
					if (a != null && a.length == 2 && a[1] instanceof String s && s.startsWith("Using command id ")) { //$NON-NLS-1$
						opened.add(s);
					}
					return null;
				}));
		set(handler, "selectionService", stub(ESelectionService.class, Map.of("getSelection", //$NON-NLS-1$ //$NON-NLS-2$
				new StructuredSelection(new Object[] { file("/home/demo/hello.rpgle"), file("/home/demo/readme.md") })))); //$NON-NLS-1$ //$NON-NLS-2$

		// Neither argument is used by this run, so both are passed as null.
		handler.execute(null, null);

		// Each file must get its own id, cmd.rpg for hello.rpgle and cmd.md for readme.md, in
		// selection order.
		assertEquals(List.of("Using command id cmd.rpg for opening hello.rpgle", //$NON-NLS-1$
				"Using command id cmd.md for opening readme.md"), opened); //$NON-NLS-1$
	}
}
