/*
 * Shows the search results part, creating it only when none exists yet.
 */
package synetia.ui.handler.showview;

import org.eclipse.e4.core.di.annotations.Execute;

public class ShowSearchHandler extends ShowViewHandler {

	private static final String PART_ID = "synetia.ui.search.part.result";

	@Execute
	public void execute() {
		show(PART_ID);
	}
}
