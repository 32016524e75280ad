/*
 * Opens the script editor part, or activates the existing one if present.
 */
package synetia.ui.handler.showview;

import org.eclipse.e4.core.di.annotations.Execute;

public class ShowScriptEditorHandler extends ShowViewHandler {
	
	private static final String PART_ID = "synetia.ui.editor.script.part";

	@Execute
	public void execute() {
		show(PART_ID);
	}
}
