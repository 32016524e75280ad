/*
 * Brings the outline part forward, creating it if it is absent.
 */
package synetia.ui.handler.showview;

import org.eclipse.e4.core.di.annotations.Execute;

public class ShowOutlineHandler extends ShowViewHandler {

	private static final String PART_ID = "synetia.ui.outline";

	@Execute
	public void execute() {
		show(PART_ID);
	}
}
