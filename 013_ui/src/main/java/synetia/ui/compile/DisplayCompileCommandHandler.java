/*
 * Shows the compile command for one remote source object in a dialog and can copy it to the
 * clipboard. The object comes from the active editor when the active part is an IRemoteEditor: its
 * input URI yields a connection name and member path, which the connection manager and workspace
 * store resolve. Otherwise it is the first element of the active selection. Object properties are
 * loaded before the command builder runs, and a RuntimeException from building is shown in an
 * OK-only dialog instead of the command.
 */
package synetia.ui.compile;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import synetia.common.EditorInputUriUtil;
import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.connection.api.IConnectionManager;
import synetia.i18n.Messages;
import synetia.services.api.IObjectPropertiesStore;
import synetia.ui.api.ICompileCommandBuilder;
import synetia.ui.api.IRemoteEditor;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.log.LogService;

public class DisplayCompileCommandHandler {

	@Inject
	private LogService logger;

	@Inject
	private IConnectionManager connectionManager;

	@Inject
	private IWorkspaceStore workspaceStore;

	@Inject
	private ICompileCommandBuilder compileCommandBuilder;

	@Inject
	private IObjectPropertiesStore propertiesStore;

	@Execute
	public void execute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) IStructuredSelection selection,@Named(IServiceConstants.ACTIVE_PART) MPart part, @Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {

		IRemoteObject sourceObject = null;
		IConnection connection = null;
		// The active remote editor takes precedence, and the selection is consulted only when no
		// remote editor is the active part.
		if(part != null && part.getObject() instanceof IRemoteEditor) {
			String inputUri = ((IRemoteEditor) part.getObject()).getInputUri();
			String connectionName = EditorInputUriUtil.getConnectionName(inputUri);
			connection = connectionManager.get(connectionName);
			String memberPath = EditorInputUriUtil.getMemberPath(inputUri);
			sourceObject = workspaceStore.get(connection, memberPath);
		} else {
			// The selection is optional in the context, so a missing one gives a null element and
			// falls through to the early return below.
			Object firstElement = selection == null ? null : selection.getFirstElement();
			if(firstElement instanceof IRemoteObject) {
				sourceObject = (IRemoteObject) firstElement;
				connection=sourceObject.getConnection();
			}
		}

		// Nothing is shown when neither source gives both an object and a connection, for example
		// when a non-remote element is selected or the workspace store has no object for the
		// editor's member path.
		if (sourceObject == null || connection == null)
			return;

		// make sure the object properties are loaded
		propertiesStore.get(sourceObject, true);

		// Connection and source are logged before building, so a failing build still leaves a
		// record of which object was being compiled.
		logger.log(LogService.LOG_DEBUG, "Compiling using connection "+connection.getName());
		logger.log(LogService.LOG_DEBUG, "Compiling source "+sourceObject.getPath());

		try {
			String command = compileCommandBuilder.buildCommand(sourceObject);
			logger.log(LogService.LOG_DEBUG, "Using compile command: "+command);

			// display command to user
			MessageDialog dialog = new MessageDialog(shell, Messages.ui_compile_handler_display_title, null,
					String.format(Messages.ui_compile_handler_display_command,sourceObject.getName(),command) ,
				MessageDialog.NONE, new String[] { Messages.common_copy, Messages.common_ok }, 1);
			// Buttons are Copy at index 0 and OK at index 1, which is the default; open returns
			// the index pressed, so only 0 writes the clipboard and any other result copies
			// nothing.
			int buttonIndex = dialog.open();
			if (buttonIndex == 0) {
				// user clicked on copy button. 

				// write command to clip board 
				Clipboard cb = new Clipboard(Display.getCurrent());
				TextTransfer textTransfer = TextTransfer.getInstance();
				// The command is placed as plain text, and the data and transfer arrays pair up by
				// position.
				cb.setContents(new Object[] { command }, new Transfer[] { textTransfer });

			}
		} catch (RuntimeException re) {
			// A RuntimeException from building the command, showing the dialog or writing the
			// clipboard lands here, and only its message is shown, with a single OK button.
			MessageDialog dialog = new MessageDialog(shell, Messages.ui_compile_handler_display_title, null,
					re.getMessage(), MessageDialog.NONE, new String[] { Messages.common_ok }, 0);
			dialog.open();
		}
	}
}
