/*
 * Enables comment toggling only for a writable IEditor that also implements IToggleCommentSupport,
 * and execute just delegates to toggleComment on that object.
 */
package synetia.ui.editor.handler;

import jakarta.inject.Named;

import synetia.ui.api.IEditor;
import synetia.ui.editor.IToggleCommentSupport;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;

public class ToggleCommentHandler {

	/**
	 * Enables/disables the command execution
	 */
	@CanExecute
	public boolean canExecute(@Named("e4ActivePart") MPart part) {
		boolean executable = true;
		if (!(part.getObject() instanceof IEditor)) {
			executable = false;
		}
		if (executable && ((IEditor) part.getObject()).isReadOnly()) {
			executable = false;
		}
		// This check runs even after earlier failures. Because every check can only clear the
		// flag, their order does not change the result.
		if (!(part.getObject() instanceof IToggleCommentSupport)) {
			executable = false;
		}
		return executable;
	}

	@Execute
	public void execute(@Named("e4ActivePart") MPart part) {
		((IToggleCommentSupport) part.getObject()).toggleComment();
	}
}
