/*
 * Opens a find/replace dialog built from the injected Eclipse context, enabled only while the
 * active part's object implements IFindReplaceSupport. A static field shared by all handler
 * instances holds the dialog during open(); any dialog still held there is closed first.
 */
package synetia.ui.editor.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import synetia.ui.api.IFindReplaceSupport;
import synetia.ui.editor.FindReplaceDialog;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;

/**
 * Handler class for editor FindReplace operation.
 *
 */
public class FindReplaceHandler {
	
	@Inject
	private IEclipseContext context;
	
	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		return (part.getObject() instanceof IFindReplaceSupport);
	}
	
	/** the find-replace dialog */
	private static FindReplaceDialog dialog;

	@Execute
	public void execute() {
		if (dialog != null) {
			try {
				dialog.close();
			}
			catch (Exception ex) {
				// ignore
			}
			finally {
				// Cleared in finally so a failing close never leaves a stale reference behind.
				dialog = null;
			}
		}
		FindReplaceHandler.dialog = ContextInjectionFactory.make(FindReplaceDialog.class, context);
		FindReplaceHandler.dialog.open();
		// The field refers to a dialog only while open() is running.
		FindReplaceHandler.dialog = null;
	}
	
}
