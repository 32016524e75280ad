package synetia.ui.editor.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import synetia.ui.api.IEditor;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.adapter.Adapter;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.text.ITextOperationTarget;

/**
 * Handler class for the default Delete operation.
 *
 */
public class DeleteHandler {

	/** Adapter service. */
	@Inject
	private Adapter _adapter;

	/**
	 * Execute the delete function.
	 *
	 * @param part   the active part
	 */
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		ITextOperationTarget opTarget = _adapter.adapt(part.getObject(), ITextOperationTarget.class);
		// No null check; this assumes canExecute returned true for the same active part.
		opTarget.doOperation(ITextOperationTarget.DELETE);
	}

	/**
	 * Checks if the command is currently able to execute.
	 *
	 * @param part   the active part
	 * @return true, if an editor was choosen and contains text and is not readonly.
	 */
	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		ITextOperationTarget opTarget = _adapter.adapt(part.getObject(), ITextOperationTarget.class);
		if (opTarget == null) return false;
		boolean canDoOperation = opTarget.canDoOperation(ITextOperationTarget.DELETE);
		if (canDoOperation) {
			// Delete needs an editable IEditor; read-only editors and non-editor targets disable
			// the command.
			canDoOperation = ((part.getObject() instanceof IEditor) && !((IEditor) part.getObject()).isReadOnly());
		}
		return canDoOperation;
	}

}
