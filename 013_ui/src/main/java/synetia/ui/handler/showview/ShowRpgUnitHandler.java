/*
 * Brings the RPG unit part into view, creating it when absent.
 */
package synetia.ui.handler.showview;

import org.eclipse.e4.core.di.annotations.Execute;

public class ShowRpgUnitHandler extends ShowViewHandler {
 
	private static final String PART_ID = "synetia.rpgunit.part";

	@Execute
	public void execute() {
		show(PART_ID);
	}
}
