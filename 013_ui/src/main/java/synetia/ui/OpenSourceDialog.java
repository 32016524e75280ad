package synetia.ui;

import com.ibm.as400.access.QSYSObjectPathName;

import jakarta.inject.Inject;

import synetia.common.EditorInputUriUtil;
import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionManager;
import synetia.i18n.Messages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Fast access to a source member: the user picks a connected connection and types library, source
 * file and member. The result is the editor input URI of the member (connection name and member
 * path).
 */
public class OpenSourceDialog extends TitleAreaDialog {

	/**
	 * Field injection happens after the constructor, so the manager is first used in
	 * createDialogArea.
	 */
	@Inject
	private IConnectionManager connectionManager;

	private Combo fConnection;
	private Text fLibrary;
	private Text fFile;
	private Text fMember;

	private Object[] fResult;

	@Inject
	public OpenSourceDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.OSD__openInEditor);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(Messages.OSD__openInEditor);
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(2, false));

		new Label(container, SWT.NONE).setText(Messages.OSD__selectConn);
		fConnection = new Combo(container, SWT.READ_ONLY);
		fConnection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		for (IConnection connection : connectionManager.list()) {
			// Only connected connections are offered; with none, the combo stays empty and OK
			// stays disabled.
			if (connection.isConnected()) {
				fConnection.add(connection.getName());
			}
		}
		// The first connection is preselected, so OK can be enabled without a choice.
		if (fConnection.getItemCount() > 0) {
			fConnection.select(0);
		}

		fLibrary = createField(container, Messages.OSD__Library);
		fFile = createField(container, Messages.OSD__srcFile);
		fMember = createField(container, Messages.OSD__srcMbr);
		// Focus goes to the library, the first field to type.
		fLibrary.setFocus();
		return area;
	}

	private Text createField(Composite parent, String label) {
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, SWT.BORDER);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 250;
		text.setLayoutData(data);
		// Every keystroke revalidates and updates the OK button.
		text.addModifyListener(e -> validate());
		return text;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// validate returns early until the OK button exists, so it runs once here.
		validate();
	}

	/**
	 * OK is enabled for a connection and a valid library, file and member name.
	 */
	private void validate() {
		// Modify listeners can fire before the button bar is created.
		if (getButton(IDialogConstants.OK_ID) == null) {
			return;
		}
		String path = buildPath();
		// The error shows only once all three names are given; incomplete input just keeps OK
		// disabled.
		boolean complete = !fLibrary.getText().isBlank() && !fFile.getText().isBlank() && !fMember.getText().isBlank();
		setErrorMessage(complete && path == null ? Messages.ui_open_dialog_invalid_path : null);
		// OK also needs a selected connection, so an empty combo keeps it disabled.
		getButton(IDialogConstants.OK_ID).setEnabled(path != null && fConnection.getSelectionIndex() >= 0);
	}

	/**
	 * @return the member path, e.g. /QSYS.LIB/MYLIB.LIB/QRPGLESRC.FILE/PGM1.MBR, or null when a
	 *         name is missing or not valid
	 */
	private String buildPath() {
		try {
			// Names are trimmed and upper-cased; a name toPath rejects throws, and that becomes
			// null.
			return QSYSObjectPathName.toPath(fLibrary.getText().trim().toUpperCase(), fFile.getText().trim().toUpperCase(),
					fMember.getText().trim().toUpperCase(), "MBR");
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void okPressed() {
		// buildPath is not null here, because OK is enabled only for a valid path.
		fResult = new Object[] { EditorInputUriUtil.buildInputUri(fConnection.getText(), buildPath()) };
		super.okPressed();
	}

	/**
	 * @return one editor input URI after OK, else null
	 */
	public Object[] getResult() {
		return fResult;
	}
}
