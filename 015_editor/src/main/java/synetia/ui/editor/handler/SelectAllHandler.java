/*
 * Selects all text of the active part through its ITextOperationTarget, obtained from the e4
 * Adapter service. Enablement depends only on that target.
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

public class SelectAllHandler {
	@Inject
	private Adapter _adapter;

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		// There is no null check here; a part with no target is excluded only by canExecute.
		ITextOperationTarget opTarget = _adapter.adapt(part.getObject(), ITextOperationTarget.class);
		opTarget.doOperation(ITextOperationTarget.SELECT_ALL);
	}

	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		ITextOperationTarget opTarget = _adapter.adapt(part.getObject(), ITextOperationTarget.class);
		// A part with no text operation target disables the command. Selecting changes no text, so
		// read-only parts are not excluded.
		if (opTarget == null)
			return false;

		boolean canDoOperation = opTarget.canDoOperation(ITextOperationTarget.SELECT_ALL);
		return canDoOperation;
	}
}
