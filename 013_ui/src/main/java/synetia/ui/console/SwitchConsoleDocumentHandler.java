/*
 * Handles a chosen console menu item by reading the process name kept under its "process"
 * transient-data key and telling the part's ConsoleView to show that process's document.
 */
package synetia.ui.console;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuItem;

public class SwitchConsoleDocumentHandler {
	@Execute
	public void execute(MPart part, @Optional MMenuItem menuItem) {
		String selectedProcess = menuItem.getTransientData().get("process").toString();

		((ConsoleView) part.getObject()).switchDocument(selectedProcess);
	}
}
