/*
 * Ties the shared double-click handling to the CL editor's content type id.
 */
package synetia.ui.editor.cl;

import synetia.ui.editor.AbstractDoubleClickExecutor;

public class ClDoubleClickExecutor extends AbstractDoubleClickExecutor {

	@Override
	protected String getContentTypeId() {
		return "synetia.ui.editor.cl";
	}

}
