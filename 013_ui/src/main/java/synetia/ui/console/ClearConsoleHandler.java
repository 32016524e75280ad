/*
 * Menu handler that casts the part's object to ConsoleView and empties the document it currently
 * shows.
 */
package synetia.ui.console;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;

public class ClearConsoleHandler {
	@Execute
	public void execute(MPart part) {
		ConsoleView view = (ConsoleView) part.getObject();
		view.clearConsole();
	}
}
