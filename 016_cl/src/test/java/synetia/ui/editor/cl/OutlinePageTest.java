/*
 * Builds a CL member editor and a CL stream file editor by hand, one for each of two input URIs.
 * Each gets its own Eclipse context filled with null-answering services. Each editor is handed a
 * reconcile event carrying a parsed CL program before any outline page exists. The test then asks
 * each editor for its outline page and reads the first variable from the tree on top of the page's
 * stack layout, so the page must draw on the reconcile the editor kept.
 */
package synetia.ui.editor.cl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Map;

import synetia.connection.api.IConnectionManager;
import synetia.services.api.IFileDescriptionService;
import synetia.ui.api.IOutlinePageProvider;
import synetia.ui.editor.RemoteEditor;
import synetia.ui.editor.cl.ast.Parser;

import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;
import org.osgi.service.event.Event;
import org.osgi.service.log.LogService;

/**
 * The Outline view is created after a CL member or stream file was opened: the page the editor
 * builds then shows the variables of the editor's last reconcile.
 */
class OutlinePageTest {

	/**
	 * A proxy of the interface that answers every call with null.
	 */
	private static <T> T none(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> null));
	}

	@Test
	void pageBuiltAfterTheReconcileShowsTheVariables() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		try {
			// One URI ends in .MBR and picks the member editor; the other is a stream file path
			// and picks the stream file editor.
			for (String uri : new String[] { "remotefile://ZGVtbw==/QSYS.LIB/DEMOLIB.LIB/QCLSRC.FILE/STARTUP.MBR",
					"remotefile://ZGVtbw==/home/DEMO/src/setup.clle" }) {
				MPart part = MBasicFactory.INSTANCE.createPart();
				// Each part carries its own input URI among its properties.
				part.getProperties().put("synetia.editor.inputUri", uri);
				// A fresh context for each URI keeps the two editors apart; it holds the active
				// part and the null-answering services, keyed by type name.
				IEclipseContext context = EclipseContextFactory.create();
				context.set("e4ActivePart", part);
				for (Class<?> type : new Class<?>[] { IResourcePool.class, LogService.class, ESelectionService.class,
						IConnectionManager.class, IFileDescriptionService.class })
					context.set(type.getName(), none(type));
				// the editor as the workbench made it; its text viewer plays no part here
				RemoteEditor editor = uri.endsWith(".MBR") ? new ClEditor(part, none(IResourcePool.class))
						: new ClStreamFileEditor(part, none(IResourcePool.class));
				// The editor's private context field is set through reflection to the context
				// built above.
				Field editorContext = RemoteEditor.class.getDeclaredField("context");
				editorContext.setAccessible(true);
				editorContext.set(editor, context);
				part.setObject(editor);

				// the event broker hands the reconcile to the editor while no page exists
				Event reconciled = new Event("synetia/editor/reconciled", Map.of("inputUri", uri, "memberPath", uri,
						IEventBroker.DATA, new Parser().parse("PGM\nDCL VAR(&NAME) TYPE(*CHAR) LEN(10)\nENDPGM\n")));
				// keepReconciled takes the event first, so the editor holds the parsed program
				// while no page exists yet.
				editor.keepReconciled(reconciled);
				// notifiedAstRebuild is looked up as a public method of the concrete editor class
				// and called with the same event.
				editor.getClass().getMethod("notifiedAstRebuild", Event.class).invoke(editor, reconciled);

				Composite page = (Composite) ((IOutlinePageProvider) editor).getOutlinePage(shell);
				Tree tree = (Tree) ((StackLayout) page.getLayout()).topControl;
				// The first child of the first root item shows the declared variable with its type
				// and length, taken from DCL VAR(&NAME) TYPE(*CHAR) LEN(10); the URI serves as the
				// failure message, so the editor kind that failed is named.
				assertEquals("&NAME : character (10)", tree.getItem(0).getItem(0).getText(), uri);
			}
		} finally {
			// Disposing the shell also disposes the outline pages created as its children.
			shell.dispose();
		}
	}
}
