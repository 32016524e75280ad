package synetia.ui.explorer.handler;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import synetia.common.model.IRemoteObject;
import synetia.common.model.SourceMember;
import synetia.ui.explorer.CopySelection;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.swt.widgets.Shell;

/**
 * Handler for the Paste command; delegates to the member or object paste handler.
 */
public class PasteHandler {

	/**
	 * Both delegates are built in postConstruct with this handler's context so they get the same
	 * injections.
	 */
	private PasteMemberHandler pasteMemberHandler;
	private PasteObjectHandler pasteObjectHandler;
	@Inject
	private IEclipseContext context;

	
	@PostConstruct
	public void postConstruct() {
		this.pasteMemberHandler = ContextInjectionFactory.make(PasteMemberHandler.class, context);
		this.pasteObjectHandler = ContextInjectionFactory.make(PasteObjectHandler.class, context);		
	}
	

	@CanExecute
	public boolean canExecute(
			@Named(IServiceConstants.ACTIVE_SELECTION)	ITreeSelection selection, @Named(IServiceConstants.ACTIVE_PART) MPart part) {

		// The copy buffer lives in the active part's context; without one nothing can be pasted.
		CopySelection copySelection = part.getContext().get(CopySelection.class);

		if (copySelection == null) {
			return false;
		}

		if (selection == null) {
			return false;
		}

		if (selection.isEmpty()) {
			return false;
		}

		// Only the first selected element decides the paste target; the rest are ignored.
		Object selectedElement = selection.getFirstElement();
		if (selectedElement instanceof SourceMember) {
			// "Paste member" can only be enabled if "Copy member" has been used before
			if (copySelection.getType() == null) {
				return true;
			}
		} else if (selectedElement instanceof IRemoteObject) {
			IRemoteObject object = (IRemoteObject)selectedElement;
			if (object.getType() == IRemoteObject.Type.library) {
				// A library can only be selected as paste target if "Copy object" has been used before
				if (copySelection.getType() != null) {
					return true;
				}
			} else if (object.getType() == IRemoteObject.Type.file
					&& object.getAttribute() == IRemoteObject.Attribute.sourcefile) {
				// "Paste member" into a source file can only be enabled if "Copy member" has been used before
				if (copySelection.getType() == null) {
					return true;
				}
			}
		}
		return false;
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell,
			@Named(IServiceConstants.ACTIVE_PART) MPart part,
			ESelectionService selectionService) {

		CopySelection copySelection = part.getContext().get(CopySelection.class);

		if (copySelection == null) {
			return;
		}

		// A copy buffer with no type holds members, and one with a type holds objects; this
		// matches the rules in canExecute.
		if (copySelection.getType() == null) {
			pasteMemberHandler.paste(shell, selectionService, copySelection);
		} else {
			pasteObjectHandler.paste(shell, selectionService, copySelection);
		}
	}
}
