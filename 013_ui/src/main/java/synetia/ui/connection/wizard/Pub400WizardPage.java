/*
 * Shows a single centered label, holding the same text as the page description, in a one-column
 * layout, and offers context help. Its completeness check requires the user name, connection name
 * and server all to be non-blank after trimming, which is stricter than the connection page, where
 * the user name is not required. The getters read those same text fields directly.
 */
package synetia.ui.connection.wizard;

import synetia.i18n.Messages;

import org.eclipse.e4.ui.services.help.EHelpService;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class Pub400WizardPage extends WizardPage {
	private Text txtConnectionName = null;
	private Text txtServer = null;
	private Text txtUsername = null;
	private EHelpService fHelpService;

	public Pub400WizardPage(EHelpService pHelpService) {
		super(Messages.ui_conwiz_p400_0);
		fHelpService = pHelpService;
		setTitle(Messages.ui_conwiz_p400_0);
		setDescription(Messages.ui_conwiz_p400_1);
	}

	public void createControl(Composite parent) {
		Composite controls = new Composite(parent, SWT.NONE);
		this.setControl(controls);

		controls.setLayout(new GridLayout(1, false));

		Label lblPressFinishTo = new Label(controls, SWT.NONE);
		// Grabbing space in both directions with CENTER alignment keeps the label centered in
		// whatever area the wizard gives the page.
		lblPressFinishTo.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
		lblPressFinishTo.setText(Messages.ui_conwiz_p400_1);
	}

	public void performHelp() {
		fHelpService.displayHelp("synetia.help.MIW: Connections"); //$NON-NLS-1$
	}

	/**
	 * A whitespace-only value such as "  " counts as empty and keeps the page incomplete.
	 */
	private void testPageComplete() {
		if(txtUsername.getText().trim().isEmpty() == true || txtConnectionName.getText().trim().isEmpty() == true
				|| txtServer.getText().trim().isEmpty() == true) {
			this.setPageComplete(false);
		} else {
			this.setPageComplete(true);
		}
	}

	public String getServername() {
		return txtServer.getText();
	}

	public String getUsername() {
		return txtUsername.getText();
	}

	public String getConnectionName() {
		return txtConnectionName.getText();
	}
}
