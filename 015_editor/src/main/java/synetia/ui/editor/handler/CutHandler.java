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
 * Handler class for the default Cut operation.
 *
 */
public class CutHandler {
	
	/** Adapter service. */
	@Inject
	private Adapter _adapter;
	
	/**
	 * Execute the cut function.
	 *
	 * @param part   the active part
	 */
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		ITextOperationTarget opTarget = _adapter.adapt(part.getObject(), ITextOperationTarget.class);
		// No null check; this assumes canExecute returned true for the same active part.
		opTarget.doOperation(ITextOperationTarget.CUT);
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
		boolean canDoOperation = opTarget.canDoOperation(ITextOperationTarget.CUT);
		if (canDoOperation) {
			// Cut is allowed only for an editable IEditor, since it removes text; a read-only
			// editor disables it even if the target can cut.
			canDoOperation = ((part.getObject() instanceof IEditor) && !((IEditor) part.getObject()).isReadOnly());
		}
		return canDoOperation;
	}

}
