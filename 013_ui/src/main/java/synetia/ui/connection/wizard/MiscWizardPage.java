/*
 * Builds an empty two-column composite and registers it as the page control; with no fields to
 * check, the page keeps the WizardPage default of being complete.
 */
package synetia.ui.connection.wizard;

import synetia.i18n.Messages;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class MiscWizardPage extends WizardPage {
    public MiscWizardPage() {
        super(Messages.ui_conn_wiz_misc_title);
        setTitle(Messages.ui_conn_wiz_misc_title);
    }

	@Override
	public void createControl(Composite parent) {
		Composite controls = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(2, false);
		controls.setLayout(gridLayout);
		setControl(controls);
	}
}
