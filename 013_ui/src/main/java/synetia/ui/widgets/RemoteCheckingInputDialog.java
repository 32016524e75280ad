/*
 * Input dialog that, on OK, confirms the named file already exists on the remote system before it
 * closes. The entered text is either a bare file name, resolved in the source library, or a
 * library and file separated by a slash. The existence check goes through IConnectionUtilities on
 * the given connection. If the file is missing, an error message is shown and the dialog stays
 * open. Any other button cancels.
 */
package synetia.ui.widgets;

import com.ibm.as400.access.QSYSObjectPathName;

import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionUtilities;
import synetia.i18n.Messages;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class RemoteCheckingInputDialog extends InputDialog {

	private IConnection connection;
	private IConnectionUtilities connUtil;
	private String sourceLibraryName;

	public RemoteCheckingInputDialog(IConnection connection, IConnectionUtilities connUtil, String sourceLibraryName,
			Shell parentShell, String dialogTitle, String dialogMessage, String initialValue,
			IInputValidator validator) {
		super(parentShell, dialogTitle, dialogMessage, initialValue, validator);
		this.connection = connection;
		this.connUtil = connUtil;
		this.sourceLibraryName = sourceLibraryName;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == Window.OK) {
			// defaultString turns null text into an empty string, so the split below always has a
			// string to work on.
			String value = StringUtils.defaultString(getText().getText());
			QSYSObjectPathName path = buildDestinationPath(sourceLibraryName, value);
			/*
			 * The destination file must already exist on the remote system
			 */
			if (!connUtil.doesObjectExist(connection, path.getPath())) {
				// The message is filled with the resolved library and file names. The dialog does
				// not close.
				setErrorMessage(String.format(Messages.ui_dialog_remote_exist_error,
						path.getLibraryName(), path.getObjectName()));
			} else {
				super.buttonPressed(buttonId);
			}
		} else {
			// Non-OK buttons go straight to cancelPressed instead of the inherited handling.
			cancelPressed();
		}
	}

	private QSYSObjectPathName buildDestinationPath(String sourceLibraryName, String destination) {
		// "MYLIB/SRC" gives library MYLIB and file SRC, while "SRC" gives the source library and
		// SRC. Any parts after the second are ignored, so "A/B/C" uses A and B. The object type is
		// always FILE.
		String[] destinationSplit = destination.split("/");
		QSYSObjectPathName targetPath = null;
		if (destinationSplit.length == 1) {
			targetPath = new QSYSObjectPathName(sourceLibraryName, destinationSplit[0], "FILE");
		} else {
			targetPath = new QSYSObjectPathName(destinationSplit[0], destinationSplit[1], "FILE");
		}
		return targetPath;
	}

	/**
	 * Lets the user resize the dialog.
	 */
	protected boolean isResizable() {
		return true;
	}
}
