/*
 * Opens the console part, or activates it if it already exists.
 */
package synetia.ui.handler.showview;

import org.eclipse.e4.core.di.annotations.Execute;

public class ShowConsoleHandler extends ShowViewHandler {
	
	private static final String PART_ID = "synetia.ui.part.console";

	@Execute
	public void execute() {
		show(PART_ID);
	}
}
