/*
 * Decides whether the main window may close: true lets it close, false keeps it open. It can ask
 * for confirmation first, then asks about unsaved parts. It then removes editors and temporary
 * views, disconnects connections and cancels the jobs grouped under each connection's name.
 * Keep-alive jobs carry a job property under keepAliveQualifier. They are cancelled per connection
 * before it disconnects, and the later wait for the remaining jobs skips them.
 */
package synetia.ui.handler;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionManager;
import synetia.i18n.Messages;

import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.IWindowCloseHandler;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

@SuppressWarnings("restriction")
public class WindowCloseHandler implements IWindowCloseHandler{

	@Inject @Preference(nodePath="synetia.application")
	private IEclipsePreferences applicationPreferences;

	@Inject
	private IConnectionManager connectionManager;
	
	@Inject
	private Logger logger;
	
	@Inject
	private EPartService partService;

	@Inject
	private MApplication application;
	
	@Inject
	private IWorkbench workbench;
	
	/**
	 * Job property key; the value "keep.alive" marks a connection's keep-alive job, and jobs are
	 * looked up by a family equal to the connection name.
	 */
	QualifiedName keepAliveQualifier = new QualifiedName("synetia://synetia.services.alive", "function");

	public boolean close(MWindow window) {
		logger.debug("Closing application");
		
		// Prompting is on when the preference is absent; declining the confirmation keeps the
		// window open.
		boolean promptOnExit = applicationPreferences.getBoolean("synetia.ui.general.promptonexit", true);
		if (promptOnExit) {
			if (MessageDialog.openConfirm(Display.getCurrent().getActiveShell(), Messages.ui_handler_close_exit_title, Messages.ui_handler_close_exit_prompt)) {
				return close(workbench, Display.getCurrent().getActiveShell());
			} else {
				return false;
			}
		} else {
			return close(workbench, Display.getCurrent().getActiveShell());
		}
	}

	private boolean close(IWorkbench workbench, Shell shell) {
		logger.debug("Closing application");
		// Check dirty editors
		IEclipseContext activeChild = application.getContext().getActiveChild();
		// The active context child is captured before the dialog and reactivated under the
		// application context after it, whichever button was chosen.
		if (arePartsDirty()) {
			
			// Button 0 is Ignore and 1 is Cancel, the default; any result other than 0, including
			// one from closing the dialog, keeps the window open.
			MessageDialog dialog = new MessageDialog(shell, Messages.ui_handler_close_save_title, null, Messages.ui_handler_close_save_prompt,
			MessageDialog.QUESTION, new String[] { Messages.common_ignore, Messages.common_cancel }, 1);
			int result = dialog.open();
			if (activeChild != null) {
				activeChild.setParent(application.getContext());
				activeChild.activateBranch();
			}
			// result = 0 for ignore
			if (result != 0)
				return false;
		}

 		// Parts whose properties mark them as editors or temporary views are hidden with removal,
 		// so they leave the application model.
 		Collection<MPart> openParts = partService.getParts();
		for (MPart part : openParts) {
			if (part.getProperties().containsKey("synetia.editor")) {
				partService.hidePart(part, true);
			} else if (part.getProperties().containsKey("synetia.view.temporary")) {
				partService.hidePart(part, true);
			}
		}
		
		// Keep-alive is cancelled before the disconnect; a failed disconnect is logged and the
		// loop goes on to the next connection.
		for (IConnection connection : connectionManager.list()) {
			if (connection.isConnected()) {
				cancelKeepAliveJob(connection);
				try {
					connection.disconnect();
				} catch (Exception e) {
					logger.error("Could not disconnect connection " + connection.getName() + ". Cause: " + e.getMessage(), e);
				}
			}
		}
		
		

		// Gathers the jobs of every connection's family, whether or not that connection was
		// connected.
		List<Job> jobs = new LinkedList<Job>();
		for (IConnection connection : connectionManager.list()) {
			jobs.addAll(Arrays.asList(Job.getJobManager().find(connection.getName())));
		}
		
		// Each pass cancels every running or waiting job that is not keep-alive and sleeps one
		// second while any remain. maxWait 10 allows ten passes and nine sleeps, so waiting stops
		// after about nine seconds and the method returns true either way.
		boolean running = true;
		int maxWait = 10;
		while (running) {
			running = false;
			// check if jobs are done
			for (Job job : jobs) {
				if (job.getState() == Job.RUNNING || job.getState() == Job.WAITING) {
					Object property = job.getProperty(keepAliveQualifier);
					if ("keep.alive".equals(property)) {
						continue;
					}
					running = true;
					job.cancel();
					logger.debug("Job " + job.getName() + " still running...");
				}
			}
			
			if (running) {
				maxWait--;
				if (maxWait == 0) {
					break;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// ignore
				}
			}
		}
		return true;
	}

	/**
	 * Cancels only the first job in the connection's family whose property is "keep.alive", and
	 * interrupts its thread when it has one.
	 */
	private void cancelKeepAliveJob(
			IConnection connection) {
		
		logger.debug("Canceling keep alive jobs for " + connection.getName());
		for (Job job : Job.getJobManager().find(connection.getName())) {
			Object property = job.getProperty(keepAliveQualifier);
			if ("keep.alive".equals(property)) {
				job.cancel();
				// a job that is not running has no thread
				Thread thread = job.getThread();
				if (thread != null) {
					thread.interrupt();
				}
				break;
			}
		}
	}

	/**
	 * True when the part service reports dirty parts; false when the service is null.
	 */
	public boolean arePartsDirty() {
		if (partService != null) {
			return !partService.getDirtyParts().isEmpty();
		}
		return false;
	}
}
