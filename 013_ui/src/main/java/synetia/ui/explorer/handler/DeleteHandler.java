/*
 * Dispatches one delete command over a mixed selection. Source members go to a member delete
 * handler and other remote objects to an object delete handler, one element at a time, in
 * selection order. Each member gets its own confirmation dialog from the member handler. Both
 * delegates are built once, after injection, from this handler's context.
 */
package synetia.ui.explorer.handler;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Iterator;

import synetia.common.model.IRemoteObject;
import synetia.common.model.SourceMember;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.swt.widgets.Shell;

public class DeleteHandler {

	@Inject
	private IEclipseContext context;

	private DeleteObjectHandler deleteObjectHandler;
	private DeleteMemberHandler deleteMemberHandler;

	@PostConstruct
	public void postConstruct() {
		// Built through the injection factory so their own injected fields are filled from the
		// same context.
		deleteObjectHandler = ContextInjectionFactory.make(DeleteObjectHandler.class, context);
		deleteMemberHandler = ContextInjectionFactory.make(DeleteMemberHandler.class, context);
	}

	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		// Always enabled; a missing or empty selection is handled in execute instead.
		return true;
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, @Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		if (selection == null || selection.isEmpty()) {
			return;
		}
		for (Iterator<?> iterator = selection.iterator(); iterator.hasNext();) {
			Object element = iterator.next();
			if (element == null) {
				continue;
			}
			// Checked first, so members reach the member handler even if they would also match the
			// IRemoteObject branch.
			if (element instanceof SourceMember) {
				SourceMember member = (SourceMember) element;
				deleteMemberHandler.delete(shell, member);
			}
			else if (element instanceof IRemoteObject) {
				IRemoteObject object = (IRemoteObject) element;
				deleteObjectHandler.delete(shell, object);
			}
		}
	}
	
}
