/*
 * Runs the script handler's private executeScript through reflection against a ScriptView whose
 * private viewer holds the script, and an IEditor over a second document. The handler is built
 * from an Eclipse context holding do-nothing LogService and IResourcePool proxies. The
 * IEventBroker proxy copies the data map of each send into console, and the tests read the target
 * document and the first recorded map.
 */
package synetia.ui.editor.script.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import synetia.ui.api.ConsoleEntryType;
import synetia.ui.api.IEditor;
import synetia.ui.editor.script.ScriptView;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.osgi.service.log.LogService;

/**
 * The script editor runs its JavaScript (Nashorn) on a copy of the target editor's document: the
 * changes come back to the editor and print goes to the console; a failing script leaves the editor
 * untouched and reports the error. Needs a display.
 */
class ExecuteScriptHandlerTest {

	/**
	 * Holds one entry per IEventBroker.send; tests read the text under IEventBroker.DATA and the
	 * entry type under "type".
	 */
	private final List<Map<?, ?>> console = new ArrayList<>();

	@Test
	void scriptEditsTargetAndPrints() throws Exception {
		// replace(0, 3, 'NEW') turns "OLD text\nsecond" into "NEW text\nsecond", which has two
		// lines, so print reports "lines: 2" followed by a newline.
		IDocument target = run("document.replace(0, 3, 'NEW'); print('lines: ' + document.getNumberOfLines());");
		assertEquals("NEW text\nsecond", target.get());
		assertEquals("lines: 2\n", console.get(0).get(IEventBroker.DATA));
		assertEquals(ConsoleEntryType.Output, console.get(0).get("type"));
	}

	@Test
	void failingScriptLeavesTargetAlone() throws Exception {
		// The first call succeeds and the second fails, yet the target is expected to keep "OLD",
		// so no part of a failing script reaches the editor.
		IDocument target = run("document.replace(0, 3, 'NEW'); document.noSuchMethod();");
		assertEquals("OLD text\nsecond", target.get());
		assertEquals(ConsoleEntryType.Error, console.get(0).get("type"));
		assertTrue(String.valueOf(console.get(0).get(IEventBroker.DATA)).contains("noSuchMethod"));
	}

	private IDocument run(String script) throws Exception {
		// Needs a display; the shell is disposed in finally, so its viewers are released even when
		// invoke throws.
		Shell shell = new Shell(Display.getDefault());
		try {
			ScriptView view = new ScriptView();
			SourceViewer scriptViewer = new SourceViewer(shell, null, SWT.NONE);
			scriptViewer.setDocument(new Document(script));
			// The view's private viewer field is set directly, so the handler reads the script
			// text from this SourceViewer.
			Field viewer = ScriptView.class.getDeclaredField("viewer");
			viewer.setAccessible(true);
			viewer.set(view, scriptViewer);

			TextViewer targetViewer = new TextViewer(shell, SWT.NONE);
			targetViewer.setDocument(new Document("OLD text\nsecond"));
			// isReadOnly returns false, so the target can be written to; getInputUri gives a fixed
			// name.
			IEditor target = new IEditor() {
				public IDocument getDocument() { return targetViewer.getDocument(); }
				public ITextViewer getViewer() { return targetViewer; }
				public String getInputUri() { return "target"; }
				public boolean isReadOnly() { return false; }
			};

			IEclipseContext context = EclipseContextFactory.create();
			context.set(LogService.class, proxy(LogService.class));
			context.set(IResourcePool.class, proxy(IResourcePool.class));
			context.set(IEventBroker.class, (IEventBroker) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { IEventBroker.class }, (p, m, a) -> m.getName().equals("send") && console.add((Map<?, ?>) a[1])));
			// make creates the handler and fills its injected fields from this context, so all
			// three services must be set before this call.
			ExecuteScriptHandler handler = ContextInjectionFactory.make(ExecuteScriptHandler.class, context);
			Method execute = ExecuteScriptHandler.class.getDeclaredMethod("executeScript", ScriptView.class, IEditor.class);
			execute.setAccessible(true);
			// Any exception thrown inside executeScript reaches the caller wrapped in an
			// InvocationTargetException.
			execute.invoke(handler, view, target);
			return target.getDocument();
		} finally {
			shell.dispose();
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type) {
		// The returned proxy does nothing and answers every call with null.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> null);
	}
}
