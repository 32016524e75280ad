/*
 * Redoes the last undone change of the active part through its ITextOperationTarget, obtained from
 * the e4 Adapter service. Enablement follows the target's own canDoOperation answer.
 */
package synetia.ui.editor.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.adapter.Adapter;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.text.ITextOperationTarget;

public class RedoHandler {
	@Inject
	private Adapter _adapter;

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		// No null check here; canExecute returns false when the part has no target.
		ITextOperationTarget opTarget = _adapter.adapt(part.getObject(), ITextOperationTarget.class);
		opTarget.doOperation(ITextOperationTarget.REDO);
	}

	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		ITextOperationTarget opTarget = _adapter.adapt(part.getObject(), ITextOperationTarget.class);
		// Without a target the command is disabled. Unlike paste, no read-only check is made, so
		// redo stays enabled whenever the target allows it.
		if (opTarget == null)
			return false;

		return opTarget.canDoOperation(ITextOperationTarget.REDO);
	}
}
