/*
 * Toggles the filter area of the part's RemoteEditor, and does nothing while the part holds no
 * object.
 */
package synetia.ui.editor.handler;

import synetia.ui.editor.RemoteEditor;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;

public class ShowFilterAreaHandler {

	@Execute
	public void execute(MPart part) {
		Object object = part.getObject();
		if (object == null) {
			return;
		}
		RemoteEditor editor = (RemoteEditor) object;
		editor.toggleFilterArea();
	}

}
