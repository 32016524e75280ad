/*
 * Shows a job's messages in a scrollable, resizable dialog titled with the job name; the messages
 * are read from the collection once, when the dialog area is built.
 */
package synetia.ui.dialog;

import java.util.Collection;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

public class JobLogDialog extends Dialog {
	
	private String jobName;
	private Collection<String> messages;

	public JobLogDialog(Shell parentShell, String jobName, Collection<String> messages) {
		super(parentShell);
		this.jobName = jobName;
		this.messages = messages;
	}
	
	@Override
	public Control createDialogArea(Composite parent) {
		// The shell title is set before the base class builds the area, e.g. job name X gives "Job
		// Log (X)".
		parent.getShell().setText("Job Log (" + jobName + ")");
		
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		container.setLayout(gridLayout);

		GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
		gridData.heightHint = 600;
		gridData.widthHint = 600;

		List list = new List(container, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		list.setLayoutData(gridData);
		// Copies the collection into the list in its iteration order; later changes to the
		// collection are not shown.
		list.setItems(messages.toArray(new String[messages.size()]));
		return container;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}
}
