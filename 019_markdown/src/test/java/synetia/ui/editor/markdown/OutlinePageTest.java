/*
 * Builds each of the two Markdown editors through Eclipse dependency injection in a bare context.
 * Each editor receives a document while no outline page exists yet. The test then asks for the
 * outline page and checks that it shows the first heading. Services the editor injects are filled
 * by none(), a proxy that does no work. The part carries an input URI property and is set as the
 * active part before the document arrives.
 */
package synetia.ui.editor.markdown;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;

import synetia.connection.api.IConnectionManager;
import synetia.ui.editor.RemoteEditor;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.text.Document;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;
import org.osgi.service.log.LogService;

/**
 * The Outline view is created after a Markdown member or stream file was loaded: the page the
 * editor builds then shows the headings of the document as it stands.
 */
class OutlinePageTest {

	/**
	 * Boolean-returning methods get false because a null return for a primitive boolean would
	 * throw on unboxing; every other call gets null.
	 */
	private static <T> T none(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, m, a) -> m.getReturnType() == boolean.class ? Boolean.FALSE : null));
	}

	@Test
	void pageBuiltAfterTheDocumentWasSetShowsTheHeadings() {
		Shell shell = new Shell(Display.getDefault());
		try {
			// Both editors go through the same steps, and the simple class name labels a failing
			// assertion.
			for (Class<? extends RemoteEditor> type : java.util.List.of(MarkdownEditor.class, MarkdownStreamFileEditor.class)) {
				MPart part = MBasicFactory.INSTANCE.createPart();
				part.getProperties().put("synetia.editor.inputUri", "remotefile://ZGVtbw==/home/DEMO/notes.md");
				IEclipseContext context = EclipseContextFactory.create();
				context.set(MPart.class, part);
				context.set(MDirtyable.class, part);
				context.set(Composite.class, new Composite(shell, 0));
				// the event broker posts nothing: no page exists when the document is set
				for (Class<?> service : new Class<?>[] { IResourcePool.class, LogService.class, ESelectionService.class,
						EMenuService.class, IConnectionManager.class, IEventBroker.class })
					context.set(service.getName(), none(service));
				// make constructs and injects the editor from this context, so every service it
				// asks for must be set beforehand.
				RemoteEditor editor = ContextInjectionFactory.make(type, context);
				part.setObject(editor);
				context.set("e4ActivePart", part);
				// The document arrives before any page is built, so the page must read the current
				// document when it is created.
				editor.receiveDocument(new Document("# Notes\n\n## Build\n"));

				Composite page = (Composite) ((synetia.ui.api.IOutlinePageProvider) editor).getOutlinePage(shell);
				// The page's StackLayout shows the heading tree as its top control.
				Tree tree = (Tree) ((StackLayout) page.getLayout()).topControl;
				assertEquals("Notes", tree.getItem(0).getText(), type.getSimpleName());
			}
		} finally {
			// Disposing the shell also disposes the composites created for each editor.
			shell.dispose();
		}
	}
}
