/*
 * Ties the inherited double-click handling to the RPG content type id.
 */
package synetia.ui.editor.rpg;

import synetia.ui.editor.AbstractDoubleClickExecutor;

public class RpgDoubleClickExecutor extends AbstractDoubleClickExecutor {

	@Override
	protected String getContentTypeId() {
		return "synetia.ui.editor.rpg";
	}

}
