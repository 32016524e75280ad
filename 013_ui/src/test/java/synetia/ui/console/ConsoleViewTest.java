/*
 * Builds a ConsoleView without injection. A TextViewer on a real shell is set into its private
 * viewer field by reflection. The output method is then called directly with events for two
 * processes. The steps run in order on one view, and each relies on the state the previous step
 * left. The shell is disposed in finally.
 */
package synetia.ui.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import synetia.ui.api.ConsoleEntryType;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.osgi.service.event.Event;

/**
 * One document per process: output goes to its process and shows it, the user can switch back,
 * clear the shown text, and remove the current or all processes. Needs a display.
 */
class ConsoleViewTest {

	@Test
	void outputIsKeptPerProcess() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		try {
			ConsoleView view = new ConsoleView();
			TextViewer viewer = new TextViewer(shell, SWT.READ_ONLY);
			viewer.setDocument(new Document());
			// The name must match the private field, or getDeclaredField throws.
			Field field = ConsoleView.class.getDeclaredField("viewer");
			field.setAccessible(true);
			field.set(view, viewer);

			view.notifiedConsoleOutput(output("Script Editor", "lines: 2\n"));
			view.notifiedConsoleOutput(output("Compile", "CRTBNDRPG done\n"));
			// The second Script Editor output joins that process's document, and the view shows it
			// after its latest output.
			view.notifiedConsoleOutput(output("Script Editor", "second run\n"));
			assertEquals(new HashSet<>(List.of("Script Editor", "Compile")), new HashSet<>(view.getProcesses()));
			assertEquals("lines: 2\nsecond run\n", viewer.getDocument().get());

			view.switchDocument("Compile");
			assertEquals("CRTBNDRPG done\n", viewer.getDocument().get());
			// An unknown process name leaves the shown document unchanged.
			view.switchDocument("no such process");
			assertEquals("CRTBNDRPG done\n", viewer.getDocument().get());

			// Clearing empties the shown Compile document. Removing the current process then drops
			// Compile and leaves Script Editor.
			view.clearConsole();
			assertEquals("", viewer.getDocument().get());
			view.removeCurrentProcess();
			assertEquals(List.of("Script Editor"), view.getProcesses());
			view.removeAllProcesses();
			assertTrue(view.getProcesses().isEmpty());
		} finally {
			shell.dispose();
		}
	}

	private static Event output(String process, String text) {
		// Builds the event the view receives, with the process name, the text under
		// IEventBroker.DATA, and Output as the entry type.
		return new Event("synetia/ui/console/new",
				Map.of("process", process, IEventBroker.DATA, text, "type", ConsoleEntryType.Output));
	}
}
