/*
 * Handler that casts the part's object to ConsoleView and drops only the process document now on
 * display.
 */
package synetia.ui.console;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;

public class RemoveCurrentProcessHandler {
	@Execute
	public void execute(MPart part) {
		ConsoleView view = (ConsoleView) part.getObject();
		view.removeCurrentProcess();
	}
}
