/*
 * Turns block selection on or off for the part's object. The command is enabled only when that
 * object implements IToggleBlockSupport.
 */
package synetia.ui.editor.handler;

import synetia.ui.editor.IToggleBlockSupport;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;

public class ToggleEditorSelectionModeHandler {

	/**
	 * Enables/disables the command execution
	 */
	@CanExecute
	public boolean canExecute(MPart part) {
		return part.getObject() instanceof IToggleBlockSupport;
	}

	@Execute
	public void execute(MPart part) {
		((IToggleBlockSupport) part.getObject()).toggleBlockSelection();
	}

}
