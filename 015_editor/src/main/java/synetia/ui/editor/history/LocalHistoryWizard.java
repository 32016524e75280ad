/*
 * Wizard that holds the remote object taken from the injected selection and a single history page;
 * after the dialog closes, the caller reads the target and the chosen text from it.
 */
package synetia.ui.editor.history;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import synetia.common.model.IRemoteObject;
import synetia.i18n.Messages;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.wizard.Wizard;

public class LocalHistoryWizard extends Wizard {

	@Inject
	private IEclipseContext context;

	private LocalHistoryWizardPage wizPage = null;

	private IRemoteObject remoteObject;

	public LocalHistoryWizard() {
		setWindowTitle(Messages.common_replace_with);
		setDefaultPageImageDescriptor(
				ImageDescriptor.createFromURL(getClass().getResource("/icons/local-history-wizard.png"))); //$NON-NLS-1$
	}

	@PostConstruct
	public void postConstruct(@Named("org.eclipse.ui.selection") ITreeSelection selection) {
		Object element = selection.getFirstElement();
		if (element instanceof IRemoteObject) {
			remoteObject = (IRemoteObject) element;
		}
	}

	@Override
	public boolean performFinish() {
		if (wizPage.getSelectedSourceCode() != null)
			return true;
		else
			return false;
	}

	public IRemoteObject getTarget() {
		return remoteObject;
	}

	/**
	 * Meant for use after the dialog closes, because the page copies its preview text when it is
	 * disposed.
	 */
	public String getLocalHistoryCode() {
		return wizPage.getSelectedSourceCode();
	}

	@Override
	public void addPages() {
		IEclipseContext wizardContext = context.createChild();
		// The page receives the remote object by constructor injection from this child context.
		wizardContext.set(IRemoteObject.class, remoteObject);
		this.wizPage = ContextInjectionFactory.make(LocalHistoryWizardPage.class, wizardContext);
		addPage(wizPage);
	}

}
