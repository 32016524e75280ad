/*
 * Handler that casts the part's object to ConsoleView and drops every process document, leaving an
 * empty viewer.
 */
package synetia.ui.console;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;

public class RemoveAllProcessesHandler {
	@Execute
	public void execute(MPart part) {
		ConsoleView view = (ConsoleView) part.getObject();
		view.removeAllProcesses();
	}
}
