/*
 * Checks once per session whether the version stored under REFRESH_KEY in the application model's
 * persisted state differs from REFRESH_VERSION, and if so tells the user and restarts the
 * workbench. run asks isRefreshNeeded first, which also records the current version and sets the
 * static fAlreadyDone flag. Only then does it swap windows and restart on the UI thread.
 */
package synetia.ui.util;

import jakarta.inject.Inject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import synetia.common.debug.Debug;
import synetia.i18n.Messages;
import synetia.ui.debug.Option;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimmedWindow;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class RefreshWorkbench extends Job {

	/**
	 * Key in the application model's persisted state that holds the last version seen.
	 */
	public final static String REFRESH_KEY  = "refresh_check_key"; 
	public final static String REFRESH_VERSION  = "1.26.0.0"; 
	@Inject
	private UISynchronize uiSync;

	private Debug logger = Debug.getInstance();
	
	@Inject
	private MApplication fApplicationModel;
	@Inject
	private EModelService fModelService;
	@Inject
	private IWorkbench fWorkbench;

	public RefreshWorkbench() {
		super(Messages.ui_refresh_checker);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		
		if (!isRefreshNeeded()) {
			return Status.OK_STATUS;
		}

		logger.info(Option.lifeCycle, MessageFormat.format("Starting Refresh for version {0}", REFRESH_VERSION));
		// syncExec blocks this job until the dialog is closed and the restart is requested, and it
		// keeps every change to the UI model on the UI thread.
		uiSync.syncExec(() -> {
				MessageDialog.openInformation(
						Display.getCurrent().getActiveShell(), 
						Messages.ui_restart, 
						Messages.ui_miw_was_updated);
				// The child list is copied because windows are removed from the live list inside
				// the loop. The new trimmed window is added before any old one is removed, so the
				// application never has zero windows.
				List<MWindow> children = new ArrayList<>(fApplicationModel.getChildren());
				MWindow childWindow = (MWindow) fModelService.createModelElement(MTrimmedWindow.class);            
				childWindow.getTags().add("shellTopLevel");
				fApplicationModel.getChildren().add(childWindow);
				for (MWindow w : children) {
					w.setVisible(false);
					fApplicationModel.getChildren().remove(w);
				}
				fModelService.bringToTop(childWindow);
				fWorkbench.restart();
			});
		return Status.OK_STATUS;
	}
	
	/**
	 * Checks the version stored in the persisted state:
	 * <ul>
	 * <li>null (new workspace) - the current version is stored, no refresh
	 * <li>the current version - no refresh
	 * <li>another version - the current version is stored and a refresh is needed
	 * </ul>
	 * The check is done only once per session.
	 * 
	 * @return true is refresh is needed
	 */
	private boolean isRefreshNeeded() {
		String refreshVersion = fApplicationModel.getPersistedState().get(REFRESH_KEY);
		if (refreshVersion == null) {
			logger.info(Option.lifeCycle, MessageFormat.format(
					"Refresh of the workbench not needed. Current version is {0} Stored version is: {1} (null is new workspace)", 
					REFRESH_VERSION, refreshVersion));
			refreshVersion = REFRESH_VERSION;
			fApplicationModel.getPersistedState().put(REFRESH_KEY, refreshVersion);
			return false;
		}
		try {
			if (fAlreadyDone) {
				return false;
			}
			fAlreadyDone = true;
			if (REFRESH_VERSION.equals(refreshVersion)) {
				return false;
			} 
			fApplicationModel.getPersistedState().put(REFRESH_KEY, REFRESH_VERSION);
		} finally {
			logger.info(Option.lifeCycle, MessageFormat.format(
					"Refresh of the workbench not needed. Current version is {0} Stored version is: {1} (null is new workspace)", 
					REFRESH_VERSION, refreshVersion));
		}
		return true;
	}
	
	/**
	 * Static, so it is shared by every instance in the JVM. It is set only once a stored version
	 * exists, and later checks then return false without comparing versions.
	 */
	public static boolean fAlreadyDone = false;
}
