/*
 * Opens the remote explorer part, or activates it when one already exists.
 */
package synetia.ui.handler.showview;

import org.eclipse.e4.core.di.annotations.Execute;

public class ShowRemoteExplorerHandler extends ShowViewHandler {
	
	private static final String PART_ID = "synetia.ui.explorer";

	@Execute
	public void execute() {
		show(PART_ID);
	}
}
