/*
 * Opens the compile results part, or activates it when already present.
 */
package synetia.ui.handler.showview;

import org.eclipse.e4.core.di.annotations.Execute;

public class ShowCompileResultsHandler extends ShowViewHandler {

	private static final String PART_ID = "synetia.ui.part.compileresult";

	@Execute
	public void execute() {
		show(PART_ID);
	}
}
