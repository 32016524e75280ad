/*
 * Lets the user jump to a line in a remote editor. canExecute enables the command when the active
 * part's object is an IRemoteEditor. execute asks for a 1-based line number in an InputDialog
 * checked by NumberRangeValidator, then scrolls to the start of that line and puts the caret
 * there. If the line cannot be resolved, the error is logged and nothing is shown to the user.
 */
package synetia.ui.editor.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import synetia.i18n.Messages;
import synetia.ui.api.IRemoteEditor;
import synetia.ui.editor.RemoteEditor;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.log.LogService;

public class GoToLineHandler {

	@Inject
	private LogService logger;

	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		return part.getObject() instanceof IRemoteEditor;
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_PART) MPart part, @Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
		Object value = part.getObject();
		// Enablement only needs IRemoteEditor, but the dialog needs the RemoteEditor class itself,
		// so any other IRemoteEditor makes this method do nothing.
		if (value instanceof RemoteEditor editor) {
			InputDialog dialog = new InputDialog(shell, Messages.editor_handler_goto_title,
					buildMessage(editor.getDocument().getNumberOfLines()), null,
					new NumberRangeValidator(editor.getDocument().getNumberOfLines()));

			// the validator accepts empty input, which has no line to go to
			if (dialog.open() == Window.OK && !dialog.getValue().isEmpty()) {
				int targetLineNumber = Integer.parseInt(dialog.getValue());
				targetLineNumber = targetLineNumber == 0 ? 1 : targetLineNumber;
				IDocument document = editor.getDocument();
				try {
					int lineOffset = document.getLineOffset(targetLineNumber - 1);
					editor.getViewer().revealRange(lineOffset, 1);
					editor.getViewer().setSelectedRange(lineOffset, 0);
				} catch (BadLocationException e) {
					logger.log(LogService.LOG_ERROR, "Could not go to line " + targetLineNumber + ". Error: " + e.getMessage());
				}
			}
		}
	}

	private String buildMessage(int numberOfLines) {
		// Example: a 120-line document gives "Enter line number (1..120):".
		return "Enter line number (1.." + String.valueOf(numberOfLines) + "):";
	}
}
