/*
 * Collects a connection name, server host, secure flag and user name in a two-column label/field
 * grid. Every edit or checkbox toggle re-runs testPageComplete, which marks the page complete only
 * when the name and server are both non-blank; the user name and secure flag never block it. The
 * getters read the live widgets, so they can only be used after createControl has built them.
 */
package synetia.ui.connection.wizard;

import synetia.i18n.Messages;

import org.eclipse.e4.ui.services.help.EHelpService;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

@SuppressWarnings("restriction")
public class ConnectionWizardPage extends WizardPage {
	private Text txtConnectionName = null;
	private Text txtServer = null;
	private Text txtUsername = null;
	private EHelpService fHelpService;
	private Button fSecureBtn;

	public ConnectionWizardPage(EHelpService pHelpService) {
		super(Messages.ui_conn_wiz_page_title);
		fHelpService = pHelpService;
		setTitle(Messages.ui_conn_wiz_page_title);
		setDescription(Messages.ui_conn_wiz_page_desc);
	}

	public void createControl(Composite parent) {
		Composite controls = new Composite(parent, SWT.NONE);

		GridLayout gridLayout = new GridLayout(2, false);
		controls.setLayout(gridLayout);

		Label lblConnection = new Label(controls, SWT.NONE);
		lblConnection.setText(Messages.ui_conn_wiz_page_conn);

		txtConnectionName = new Text(controls, SWT.BORDER);
		txtConnectionName.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		txtConnectionName.addListener(SWT.Modify, (e) -> {
			testPageComplete();
		});

		Label lblServer = new Label(controls, SWT.NONE);
		lblServer.setText(Messages.ui_conn_wiz_page_host);

		txtServer = new Text(controls, SWT.BORDER);
		txtServer.setLayoutData(GridDataFactory.fillDefaults().create());
		txtServer.addListener(SWT.Modify, (e) -> {
			testPageComplete();
		});

		Label lblSecure = new Label(controls, SWT.NONE);
		lblSecure.setText(Messages.ui_conn_wiz_page_secure);

		fSecureBtn = new Button(controls, SWT.CHECK);
		fSecureBtn.setLayoutData(GridDataFactory.fillDefaults().create());
		// The checkbox is not part of the completeness test, so re-checking here never changes the
		// result.
		fSecureBtn.addListener(SWT.Selection, (e) -> {
			testPageComplete();
		});

		Label lblUsername = new Label(controls, SWT.NONE);
		lblUsername.setText(Messages.ui_conn_wiz_page_user);

		txtUsername = new Text(controls, SWT.BORDER);
		txtUsername.setLayoutData(GridDataFactory.fillDefaults().create());
		txtUsername.addListener(SWT.Modify, (e) -> {
			testPageComplete();
		});

		setControl(controls);
		txtConnectionName.setFocus();
		// Setting the text after the Modify listener is attached fires testPageComplete at once;
		// the server field is still empty, so the page starts out incomplete rather than keeping
		// the WizardPage default of complete.
		txtConnectionName.setText(Messages.ui_conn_wiz_page_host_default);
		// Selecting the prefilled name lets the first keystroke replace it.
		txtConnectionName.selectAll();
    }

	public void performHelp() {
		fHelpService.displayHelp("synetia.help.MIW: Connections"); //$NON-NLS-1$
	}

	private void testPageComplete() {
		// Trimming makes whitespace-only input count as empty, e.g. a server of "   " keeps the
		// page incomplete.
		if(txtConnectionName.getText().trim().isEmpty() == true || txtServer.getText().trim().isEmpty() == true) {
			this.setPageComplete(false);
		} else {
			this.setPageComplete(true);
		}
	}

	/**
	 * Returns the raw text without trimming, so spaces around a value that passed the check reach
	 * the caller unchanged.
	 */
	public String getServername() {
		return txtServer.getText();
	}

	public String getUsername() {
		return txtUsername.getText();
	}

	public String getConnectionName() {
		return txtConnectionName.getText();
	}

	public boolean isSecure() {
		return fSecureBtn.getSelection();
	}
}
