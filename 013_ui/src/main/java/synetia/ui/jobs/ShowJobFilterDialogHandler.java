/*
 * Opens the job filter dialog and refreshes the filter it yields, or only shows an info notice
 * when no active connection has been used yet.
 */
package synetia.ui.jobs;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.services.api.IActiveConnectionService;
import synetia.ui.api.IJobFilterService;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;

public class ShowJobFilterDialogHandler {
	@Inject
	private IActiveConnectionService activeConnService;
	@Inject
	IJobFilterService fFilterService;

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, IEclipseContext context) {
		if (activeConnService.getLastUsedActiveConnection() == null) {
			Notifier.info(Messages.ui_jobs_filter, Messages.common_noactiveconnavailable);
		} else {
			// Built through the context so the dialog's injected members are filled; the filter is
			// refreshed only on OK, and cancel changes nothing.
			JobFilterDialog dialog = ContextInjectionFactory.make(JobFilterDialog.class, context);
			if (dialog.open() == Dialog.OK) {
				fFilterService.refresh(dialog.getFilter());
			}
		}
	}

}
