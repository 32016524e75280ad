/*
 * Performs undo through the ITextOperationTarget that the part's object adapts to. canExecute
 * reports that target's own undo availability and returns false when no target can be adapted.
 * After undoing, an IEditor part publishes its input URI on the "synetia/editor/undo" topic.
 */
package synetia.ui.editor.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import synetia.ui.api.IEditor;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.adapter.Adapter;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.text.ITextOperationTarget;

public class UndoHandler {

	@Inject
	private Adapter _adapter;

	@Inject
	private IEventBroker eventBroker;

	/**
	 * Executes the Undo operation
	 */
	@Execute
	public void execute(@Named("e4ActivePart") MPart part) {
		// The adapted target is used without a null check, so a successful adaptation is expected,
		// as canExecute requires.
		ITextOperationTarget opTarget = _adapter.adapt(part.getObject(),
				ITextOperationTarget.class);
		opTarget.doOperation(ITextOperationTarget.UNDO);
		if (part.getObject() instanceof IEditor) {
			IEditor editor = (IEditor) part.getObject();
			// IEventBroker.send delivers synchronously, so subscribers have handled the event
			// before execute returns.
			eventBroker.send("synetia/editor/undo", editor.getInputUri()); //$NON-NLS-1$
		}
	}

	/**
	 * Enables the command only if the text operation target of the part can undo.
	 */
	@CanExecute
	public boolean canExecute(@Named("e4ActivePart") MPart part) {
		ITextOperationTarget opTarget = _adapter.adapt(part.getObject(),
				ITextOperationTarget.class);
		if (opTarget == null) {
			return false;
		} else {
			return opTarget.canDoOperation(ITextOperationTarget.UNDO);
		}
	}
}
