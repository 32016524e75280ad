/*
 * Shows the welcome part; a newly created one goes into the primary data stack when that stack
 * exists.
 */
package synetia.ui.handler.showview;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.di.annotations.Execute;

@Creatable
public class ShowWelcomeHandler extends ShowViewHandler {

	public static final String PART_ID = "synetia.ui.welcome"; //$NON-NLS-1$
	
	@Execute
	public void execute() {
		show(PART_ID, "org.eclipse.e4.primaryDataStack");
	}
}
