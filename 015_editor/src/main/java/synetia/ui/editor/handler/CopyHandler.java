package synetia.ui.editor.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.adapter.Adapter;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.text.ITextOperationTarget;

/**
 * Handler class for the default Copy operation.
 *
 */
public class CopyHandler {
	
	/**
	 * Adapter service.
	 */
	@Inject
	private Adapter _adapter;
	
	/**
	 * Checks whether an editor is available to excute the copy action upon.
	 *
	 * @param part the active part
	 * @return true, if an editor is choosen and the editor contains text
	 */
	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		// A part that cannot be adapted yields null and disables copy; read-only editors stay
		// enabled since copy does not modify text.
		ITextOperationTarget opTarget = _adapter.adapt(part.getObject(), ITextOperationTarget.class);
		if (opTarget == null) return false;
		boolean canDoOperation = opTarget.canDoOperation(ITextOperationTarget.COPY);
		return canDoOperation;
	}
	
	/**
	 * Execute the copy function.
	 *
	 * @param part   the active part
	 */
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		ITextOperationTarget opTarget = _adapter.adapt(part.getObject(), ITextOperationTarget.class);
		// Relies on canExecute having found a target for the same part; a null target would throw
		// here.
		opTarget.doOperation(ITextOperationTarget.COPY);
	}

}
