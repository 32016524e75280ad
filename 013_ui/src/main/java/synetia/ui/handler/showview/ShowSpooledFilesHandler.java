/*
 * Brings the spooled files part forward, creating it when absent.
 */
package synetia.ui.handler.showview;

import org.eclipse.e4.core.di.annotations.Execute;

public class ShowSpooledFilesHandler extends ShowViewHandler {
	
	private static final String PART_ID = "synetia.spools.part";

	@Execute
	public void execute() {
		show(PART_ID);
	}
}
