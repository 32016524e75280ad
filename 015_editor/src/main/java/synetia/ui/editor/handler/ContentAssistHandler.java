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
import org.eclipse.jface.text.source.ISourceViewer;

/**
 * Handler class for the Content Assist operation.
 *
 */
public class ContentAssistHandler {

	/**
	 * Adapter service.
	 */
	@Inject
	private Adapter _adapter;

	/**
	 * Checks if the command is currently able to execute.
	 *
	 * @param part   the active part
	 * @return true, if the command can be executed
	 */
	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		// Returns null when the part's object cannot be adapted; canExecute checks that before
		// calling into it.
		ITextOperationTarget opTarget = _adapter.adapt(part.getObject(), ITextOperationTarget.class);
		if (opTarget == null) return false;
		boolean canDo = opTarget.canDoOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
		if (canDo) {
			// Content assist also requires an editable IEditor, so a read-only editor disables it
			// even if the target allows it.
			canDo = ((part.getObject() instanceof IEditor) && !((IEditor) part.getObject()).isReadOnly());
		}
		return canDo;
	}

	/**
	 * Execute the content assist function.
	 *
	 * @param part   the active part
	 */
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		ITextOperationTarget opTarget = _adapter.adapt(part.getObject(), ITextOperationTarget.class);
		// No null check here; this relies on canExecute having returned true for the same part.
		opTarget.doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
	}

}
