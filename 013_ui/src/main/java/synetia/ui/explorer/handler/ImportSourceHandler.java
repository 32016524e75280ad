/*
 * Imports a local zip archive into the selected remote target. execute asks for the archive, then
 * routes by the first selected element: a directory stream file goes to importToFolder, and a
 * source file or a library goes to importToQsys. Each path builds a runner, injects it from the
 * handler's context and runs it under a progress dialog. It then reactivates the window context
 * captured beforehand and executes the refresh command that matches the target kind. Errors in
 * routing or running are logged and shown as a notification on the UI thread.
 */
package synetia.ui.explorer.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import synetia.common.model.IRemoteObject;
import synetia.common.model.StreamFile;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.services.api.ILockService;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.log.LogService;

@SuppressWarnings("restriction")
public class ImportSourceHandler {

	@Inject private IEclipseContext context;
	@Inject private EHandlerService handlerService;
	@Inject private ECommandService commandService;
	@Inject private UISynchronize uiSync;

	@Inject protected ILockService lockService;
	@Inject protected LogService logger;

	/**
	 * Refresh command executed after importing into a directory.
	 */
	private final String REFRESH_DIRECTORY_COMMAND_ID = "synetia.ui.command.ifs.refresh"; //$NON-NLS-1$
	/**
	 * Refresh command executed after importing into a source file or a library.
	 */
	private final String REFRESH_SOURCE_FILE_COMMAND_ID = "synetia.ui.command.refresh"; //$NON-NLS-1$

	public ImportSourceHandler() {
		// Empty constructor
	}

	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		return true;
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION)TreeSelection selection, @Named(IServiceConstants.ACTIVE_SHELL) Shell shell,
			MApplication application) {
		// canExecute always answers true, so an empty selection is caught here.
		if (selection.isEmpty()) {
			return;
		}

		// A cancelled file dialog returns null and stops before any remote work starts.
		File file = getSourceArchiveFile(shell);
		if (file == null) {
			return;
		}

		// Captured before the progress dialog runs, then reactivated after the import and before
		// the refresh command is executed.
		IEclipseContext activeWindowContext = application.getContext().getActiveChild();

		Object element = selection.getFirstElement();
		if (element instanceof IRemoteObject) {
			try {
				IRemoteObject object = (IRemoteObject) element;
				if (object instanceof StreamFile) {
					StreamFile folder = (StreamFile) object;
					if (!folder.isDirectory()) {
						// A plain stream file is rejected by throwing. The catch below logs the
						// message and shows the generic import error.
						throw new Exception(Messages.ui_handler_import_source_nofolder);
					}
					importToFolder(shell, file, activeWindowContext, folder);
				} else if (object.getType().equals(IRemoteObject.Type.file) && object.getAttribute().equals(IRemoteObject.Attribute.sourcefile)) {
					importToQsys(shell, file, activeWindowContext, object);
				} else if (object.getType().equals(IRemoteObject.Type.library)) {
					importToQsys(shell, file, activeWindowContext, object);
				}
			} catch (Exception e) {
				logger.log(LogService.LOG_ERROR, "Could not import sources.", e);
				// The error notification is queued on the UI thread through
				// UISynchronize.asyncExec.
				uiSync.asyncExec(new Runnable() {
					@Override
					public void run() {
						Notifier.error(Messages.ui_handler_import_source_title, Messages.ui_handler_import_source_error);
					}
				});
			}
		}
	}

	private void importToQsys(Shell shell, File file, IEclipseContext activeWindowContext, IRemoteObject object)
			throws InvocationTargetException, InterruptedException {
		ImportToSourceFileRunner runner = new ImportToSourceFileRunner(object, file);
		ContextInjectionFactory.inject(runner, context);

		// run(true, true, ...) runs the runner on a separate thread with a cancel button and
		// returns only after the runner ends. The exceptions it declares propagate to the catch in
		// execute.
		new ProgressMonitorDialog(shell).run(true, true, runner);

		activeWindowContext.activate();

		// Null parameters create the command without any parameters.
		ParameterizedCommand command = commandService.createCommand(REFRESH_SOURCE_FILE_COMMAND_ID, null);
		handlerService.executeHandler(command);
	}

	private void importToFolder(Shell shell, File file, IEclipseContext activeWindowContext, StreamFile folder)
			throws InvocationTargetException, InterruptedException {
		ImportToFolderRunner runner = new ImportToFolderRunner(folder, file);
		ContextInjectionFactory.inject(runner, context);

		new ProgressMonitorDialog(shell).run(true, true, runner);

		activeWindowContext.activate();

		ParameterizedCommand command = commandService.createCommand(REFRESH_DIRECTORY_COMMAND_ID, null);
		handlerService.executeHandler(command);
	}

	private File getSourceArchiveFile(Shell shell) {
		FileDialog dialog = new FileDialog(shell, SWT.OPEN);
		// The dialog offers only a filter for *.zip archives.
		dialog.setFilterExtensions(new String[] { "*.zip" }); //$NON-NLS-1$
		dialog.setFilterNames(new String[] { "Zip Archive" }); //$NON-NLS-1$
		String filename = dialog.open();
		if (filename == null) {
			return null;
		}
		return new File(filename);
	}

}
