/*
 * Pastes into the active part through its ITextOperationTarget, found with the e4 Adapter service.
 * canExecute enables the command only when that target exists, reports that paste is possible, and
 * the part is an IEditor that is not read-only.
 */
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

public class PasteHandler {

	@Inject
	private Adapter _adapter;

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		// There is no null check here; the case with no target is covered only by canExecute.
		ITextOperationTarget opTarget = _adapter.adapt(part.getObject(), ITextOperationTarget.class);
		opTarget.doOperation(ITextOperationTarget.PASTE);
	}

	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		ITextOperationTarget opTarget = _adapter.adapt(part.getObject(), ITextOperationTarget.class);
		if (opTarget == null)
			return false;

		boolean canDoOperation = opTarget.canDoOperation(ITextOperationTarget.PASTE);
		// The editor check comes second, so a part that is not an IEditor stays disabled even when
		// its target could paste.
		if (canDoOperation)
			canDoOperation = part.getObject() instanceof IEditor && !((IEditor) part.getObject()).isReadOnly();

		return canDoOperation;
	}
}
