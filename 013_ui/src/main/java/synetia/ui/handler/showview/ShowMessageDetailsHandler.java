/*
 * Opens the message details part, or activates the existing one if present.
 */
package synetia.ui.handler.showview;

import org.eclipse.e4.core.di.annotations.Execute;

public class ShowMessageDetailsHandler extends ShowViewHandler {
	
	private static final String PART_ID = "synetia.ui.message.details";
	
	@Execute
	public void execute() {
		show(PART_ID);
	}
}
