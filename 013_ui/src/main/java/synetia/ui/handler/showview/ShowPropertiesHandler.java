/*
 * Shows the properties part, creating it when no such part exists.
 */
package synetia.ui.handler.showview;

import org.eclipse.e4.core.di.annotations.Execute;

public class ShowPropertiesHandler extends ShowViewHandler {
	
	private static final String PART_ID = "synetia.ui.properties";

	@Execute
	public void execute() {
		show(PART_ID);
	}
}
