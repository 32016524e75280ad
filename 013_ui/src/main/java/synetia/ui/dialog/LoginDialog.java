/*
 * Builds a two-field sign-on form for one connection and drives the sign-on from OK. Each edit of
 * either field reruns validate, which enables or disables the OK button. On OK the user name is
 * normalised and, if it differs from the stored one, written back through the connection manager
 * service. The connection is then made under a busy cursor, and any failure is turned into text by
 * getErrorText.
 */
package synetia.ui.dialog;

import com.calnemex.common.util.ServiceUtils;
import com.ibm.as400.access.AS400SecurityException;

import java.net.UnknownHostException;

import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionManager;
import synetia.i18n.Messages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for user and password and signs the connection on with them. The dialog closes with OK
 * only after a successful sign-on; a failed one is explained in the dialog, which stays open.
 */
public class LoginDialog extends TitleAreaDialog {

	private final IConnection connection;

	private Text fUser;
	private Text fPassword;

	public LoginDialog(Shell parentShell, IConnection connection) {
		super(parentShell);
		this.connection = connection;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.ui_dialog_login_title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(Messages.ui_dialog_login_title);
		setMessage(Messages.ui_dialog_login_desc + " " + connection.getName() + " (" + connection.getSystemName() + ")");
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(2, false));

		new Label(container, SWT.NONE).setText(Messages.ui_dialog_login_username);
		fUser = new Text(container, SWT.BORDER);
		fUser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The limit applies to what is typed; okPressed trims and upper-cases afterwards.
		fUser.setTextLimit(10);
		if (connection.getUsername() != null) {
			fUser.setText(connection.getUsername());
		}

		new Label(container, SWT.NONE).setText(Messages.ui_dialog_login_password);
		fPassword = new Text(container, SWT.BORDER | SWT.PASSWORD);
		fPassword.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Both listeners are added after the stored user name is filled in, so that setText does
		// not call validate while the OK button does not exist yet.
		fUser.addModifyListener(e -> validate());
		fPassword.addModifyListener(e -> validate());
		(fUser.getText().isEmpty() ? fUser : fPassword).setFocus();
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// Called here rather than in createDialogArea because the OK button only exists once the
		// button bar has been created.
		validate();
	}

	private void validate() {
		// The user field must hold a non-blank character, while any non-empty password counts: a
		// user of "  " keeps OK disabled, but a password of "  " enables it.
		getButton(IDialogConstants.OK_ID).setEnabled(!fUser.getText().isBlank() && !fPassword.getText().isEmpty());
	}

	@Override
	protected void okPressed() {
		// " qpgmr " becomes "QPGMR". Comparing the normalised value means retyping the stored name
		// in lower case does not trigger an update.
		String user = fUser.getText().trim().toUpperCase();
		String password = fPassword.getText();
		if (!user.equals(connection.getUsername())) {
			connection.setUsername(user);
			// If no IConnectionManager service is found, the new name is still set on the
			// connection but not passed to update.
			IConnectionManager manager = ServiceUtils.getOSGiService(getClass(), IConnectionManager.class);
			if (manager != null) {
				manager.update(connection);
			}
		}
		// A one-element array lets the lambda hand the exception back. The runnable runs
		// synchronously, so failure[0] is set before it is read below.
		Exception[] failure = new Exception[1];
		BusyIndicator.showWhile(getShell().getDisplay(), () -> {
			try {
				connection.connect(password);
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) {
			setErrorMessage(getErrorText(failure[0]));
			// Selecting the rejected password lets the next keystroke replace it.
			fPassword.selectAll();
			fPassword.setFocus();
			return;
		}
		super.okPressed();
	}

	/**
	 * Names the reason of a failed sign-on: unknown host, wrong user or password, expired password,
	 * a user that is (or will be at the next failure) disabled; else the error's own message.
	 */
	private static String getErrorText(Throwable pError) {
		// Walking the cause chain finds a wrapped UnknownHostException or AS400SecurityException.
		// A security error with an unlisted return code falls through to deeper causes, and if
		// nothing matches the outermost error's message is used.
		for (Throwable cause = pError; cause != null; cause = cause.getCause()) {
			if (cause instanceof UnknownHostException) {
				return Messages.ui_dialog_login_error_host;
			}
			if (cause instanceof AS400SecurityException) {
				switch (((AS400SecurityException) cause).getReturnCode()) {
				case AS400SecurityException.PASSWORD_EXPIRED:
					return Messages.ui_dialog_login_error_expired;
				case AS400SecurityException.PASSWORD_INCORRECT_USERID_DISABLE:
					return Messages.ui_dialog_login_error_willdis;
				case AS400SecurityException.USERID_DISABLE:
					return Messages.ui_dialog_login_error_disabled;
				case AS400SecurityException.PASSWORD_INCORRECT:
				case AS400SecurityException.PASSWORD_NOT_SET:
				case AS400SecurityException.USERID_UNKNOWN:
				case AS400SecurityException.PASSWORD_LENGTH_NOT_VALID:
				case AS400SecurityException.USERID_LENGTH_NOT_VALID:
				case AS400SecurityException.SIGNON_CHAR_NOT_VALID:
					return Messages.ui_dialog_login_error_creds;
				default:
					break;
				}
			}
		}
		return Messages.ui_dialog_login_failed + " " + pError.getMessage();
	}
}
