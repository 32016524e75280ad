/*
 * Checks which double-click executor the provider picks for a connection, an RPG member, a CL
 * member and a folder, then that a recorded last-used command wins and hands the member's path to
 * the active handler. An Eclipse context with the command service addon gets three commands
 * sharing three parameters; the executors and services are wired through their bind methods,
 * partly by reflection, before any lookup. The objects under test are built from dynamic proxies
 * that answer only the one or two methods the code needs.
 */
package synetia.ui.editor.rpg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import jakarta.inject.Named;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.eclipse.core.commands.Category;
import org.eclipse.core.commands.IParameter;
import org.eclipse.core.commands.IParameterValues;
import org.eclipse.core.internal.preferences.EclipsePreferences;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.eclipse.e4.core.commands.CommandServiceAddon;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.junit.jupiter.api.Test;
import org.osgi.service.log.LogService;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.SourceMember;
import synetia.common.model.StreamFile;
import synetia.services.api.IDoubleClickExecutor;
import synetia.services.contenttype.ContentTypeRegistry;
import synetia.services.doubleclick.DoubleClickServiceProvider;
import synetia.services.lasteditor.LastUsedEditorService;
import synetia.ui.connection.ConnectionDoubleClickExecutor;
import synetia.ui.editor.DefaultDoubleClickExecutor;
import synetia.ui.editor.LastUsedDoubleClickExecutor;

/** J9: which executor a double click picks, and that the last-used editor gets the member. */
class DoubleClickSelectionTest {

	/**
	 * The record component getId doubles as IParameter.getId, and getName returns the same id.
	 */
	record Param(String getId) implements IParameter {
		public String getName() { return getId; }
		public IParameterValues getValues() { return null; }
		public boolean isOptional() { return true; }
	}

	public static class OpenHandler {
		String selection;

		@Execute
		public void execute(@Named("synetia.ui.editor.command.parameter.selection") String pSelection) {
			selection = pSelection;
		}
	}

	/**
	 * The proxy returns the value for the named method and null for every other call, so the log
	 * proxy with an empty name does nothing.
	 */
	private static <T> T proxy(Class<T> type, String method, Object value) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, m, a) -> m.getName().equals(method) ? value : null));
	}

	/**
	 * The path starts with the DEV connection, matching the name the connection proxy reports;
	 * only getFullPath and getName are answered.
	 */
	private static IResource resource(String path) {
		Path full = new Path("/RemoteFileSystem/DEV" + path);
		return (IResource) Proxy.newProxyInstance(IResource.class.getClassLoader(), new Class<?>[] { IResource.class },
				(p, m, a) -> m.getName().equals("getFullPath") ? full : m.getName().equals("getName") ? full.lastSegment() : null);
	}

	/**
	 * getDeclaredMethod looks only in the target's own class, and setAccessible lets non-public
	 * bind methods be called.
	 */
	private static void call(Object target, String name, Class<?> type, Object arg) throws Exception {
		Method m = target.getClass().getDeclaredMethod(name, type);
		m.setAccessible(true);
		m.invoke(target, arg);
	}

	@Test
	void lastUsedBeatsLanguageBeatsDefault() throws Exception {
		IEclipseContext ctx = EclipseContextFactory.create();
		// The addon puts ECommandService and EHandlerService into the context; both are read from
		// it later.
		ContextInjectionFactory.make(CommandServiceAddon.class, ctx);
		LogService log = proxy(LogService.class, "", null);
		ctx.set(LogService.class, log);
		ECommandService commands = ctx.get(ECommandService.class);
		Category category = commands.defineCategory("test", "test", null);
		IParameter[] parameters = new IParameter[3];
		String[] names = { "selection", "connection", "readonly" };
		for (int i = 0; i < 3; i++) {
			parameters[i] = new Param("synetia.ui.editor.command.parameter." + names[i]);
		}
		// Each command the executors may run is defined with the selection, connection and
		// readonly parameters.
		for (String id : new String[] { "synetia.ui.command.openConnection", "synetia.ui.editor.command.open.with.default",
				"synetia.ui.editor.rpg.command.open.with" })
			commands.defineCommand(id, id, null, category, parameters);
		DoubleClickServiceProvider provider = ContextInjectionFactory.make(DoubleClickServiceProvider.class, ctx);

		ContentTypeRegistry registry = new ContentTypeRegistry();
		call(new ContentTypeProvider(), "bindContentTypeRegistry", synetia.services.api.IContentTypeRegistry.class, registry);
		LastUsedEditorService lastUsed = new LastUsedEditorService();
		java.lang.reflect.Field preferences = LastUsedEditorService.class.getDeclaredField("preferences");
		preferences.setAccessible(true);
		// A standalone preference node replaces the service's injected preferences, so recorded
		// command ids live only for this test.
		preferences.set(lastUsed, new EclipsePreferences());
		DefaultDoubleClickExecutor byDefault = new DefaultDoubleClickExecutor();
		// The default and RPG executors receive the provider through bind methods, while the
		// last-used and connection executors are registered directly below.
		byDefault.bindDoubleClickProvider(provider);
		RpgDoubleClickExecutor rpg = new RpgDoubleClickExecutor();
		rpg.bindContentTypeRegistry(registry);
		rpg.bindLogService(log);
		rpg.bindDoubleClickProvider(provider);
		LastUsedDoubleClickExecutor byLastUse = new LastUsedDoubleClickExecutor();
		call(byLastUse, "bindLastUsedEditorService", synetia.services.api.ILastUsedEditorService.class, lastUsed);
		call(byLastUse, "bindLogService", LogService.class, log);
		provider.register(byLastUse);
		provider.register(new ConnectionDoubleClickExecutor());

		IConnection dev = proxy(IConnection.class, "getName", "DEV");
		SourceMember rpgMember = new SourceMember(dev, resource("/QSYS.LIB/MYLIB.LIB/QRPGLESRC.FILE/PGM1.MBR"), "RPGLE");
		SourceMember clMember = new SourceMember(dev, resource("/QSYS.LIB/MYLIB.LIB/QCLSRC.FILE/CMD1.MBR"), "CLLE");
		StreamFile folder = new StreamFile(dev, resource("/home/me"), IRemoteObject.Type.streamfile, true);

		// With nothing recorded yet, the RPG member goes to the RPG executor, the CL member falls
		// to the default one and the folder gets none.
		assertEquals(ConnectionDoubleClickExecutor.class, provider.get(dev).getClass());
		assertEquals(RpgDoubleClickExecutor.class, provider.get(rpgMember).getClass());
		assertEquals(DefaultDoubleClickExecutor.class, provider.get(clMember).getClass());
		assertNull(provider.get(folder));

		// an id recorded by an older release maps to the RPG editor's command
		lastUsed.setCommandId("DEV", rpgMember.getPath(), "synetia.ui.editor.command.open.with.rpg");
		// Once a command id is recorded for the member, the last-used executor takes precedence
		// over the RPG one.
		IDoubleClickExecutor executor = provider.get(rpgMember);
		assertEquals(LastUsedDoubleClickExecutor.class, executor.getClass());
		EHandlerService handlers = ctx.get(EHandlerService.class);
		OpenHandler handler = new OpenHandler();
		// The handler sits only under the current RPG command id, so a call reaching it shows the
		// older id was mapped.
		handlers.activateHandler("synetia.ui.editor.rpg.command.open.with", handler);
		executor.execute(rpgMember, handlers, commands);
		// The member's path arrives as the selection parameter.
		assertEquals(rpgMember.getPath(), handler.selection);
	}
}
