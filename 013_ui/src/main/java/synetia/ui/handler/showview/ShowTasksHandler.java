/*
 * Shows the tasks part, creating it only when none is open.
 */
package synetia.ui.handler.showview;

import org.eclipse.e4.core.di.annotations.Execute;

public class ShowTasksHandler extends ShowViewHandler {
	
	private static final String PART_ID = "synetia.ui.part.tasks";

	@Execute
	public void execute() {
		show(PART_ID);
	}
}
