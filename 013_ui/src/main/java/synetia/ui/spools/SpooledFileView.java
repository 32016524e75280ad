/*
 * Shows the spooled files of one job in a table. An event names the connection and the job. A
 * background job then lists the user's spooled files on the host, keeps those with that job name
 * and number, and hands the rows back to the UI thread. Each row is an Object array whose
 * positions match the nine columns built in postConstruct. A failure shows an error dialog and
 * leaves the table as it was.
 */
package synetia.ui.spools;

import com.ibm.as400.access.PrintObject;
import com.ibm.as400.access.SpooledFile;
import com.ibm.as400.access.SpooledFileList;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionManager;
import synetia.i18n.Messages;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.osgi.service.event.Event;

/**
 * Part "synetia.spools.part": lists the spooled files of the job named by the event
 * "synetia/spools/job" (data: connection, jobname, jobnumber, username).
 */
public class SpooledFileView {

	/**
	 * These are the attributes asked for when the list is opened; every attribute a row reads
	 * below is among them.
	 */
	private static final int[] ATTRIBUTES = { PrintObject.ATTR_SPOOLFILE, PrintObject.ATTR_SPLFNUM,
			PrintObject.ATTR_JOBNAME, PrintObject.ATTR_JOBUSER, PrintObject.ATTR_JOBNUMBER, PrintObject.ATTR_SPLFSTATUS,
			PrintObject.ATTR_PAGES, PrintObject.ATTR_OUTPUT_QUEUE, PrintObject.ATTR_DATE, PrintObject.ATTR_TIME };

	@Inject
	private IConnectionManager connectionManager;

	@Inject
	private UISynchronize sync;

	private TableViewer viewer;

	@PostConstruct
	public void postConstruct(Composite parent) {
		viewer = new TableViewer(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// There are nine titles, one per position of a row array; the date and time attributes
		// share the last column.
		String[] titles = { Messages.spools_col1, Messages.spools_col2, Messages.spools_col3, Messages.spools_col4,
				Messages.spools_col5, Messages.spools_col6, Messages.spools_col7, Messages.spools_col8, Messages.spools_col9 };
		for (String title : titles) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(title);
			column.setWidth(110);
		}
		// The input is the List of rows, and each Object[] becomes one table row.
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new SpooledFileLabelProvider());
	}

	@Inject
	@Optional
	public void showJob(@UIEventTopic("synetia/spools/job") Event event) {
		// An unknown or disconnected connection stops here with an information dialog, and no job
		// is scheduled.
		IConnection connection = connectionManager.get((String) event.getProperty("connection"));
		if (connection == null || !connection.isConnected()) {
			MessageDialog.openInformation(viewer.getControl().getShell(), Messages.spools_dialog_title,
					Messages.spools_part_no_active_conn);
			return;
		}
		String jobName = (String) event.getProperty("jobname");
		String jobNumber = (String) event.getProperty("jobnumber");
		String userName = (String) event.getProperty("username");
		// The host calls run in a background Job so the UI thread does not wait; the event values
		// are captured by the anonymous class.
		new Job(Messages.spools_dialog_title) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				List<Object[]> rows = new ArrayList<>();
				SpooledFileList list = new SpooledFileList(connection.getSystem());
				try {
					// The host filters by user only, and the loop below matches job name and
					// number. For example, a user with files from jobs 123456 and 123457 yields
					// rows only for the number given in the event.
					list.setUserFilter(userName);
					list.setAttributesToRetrieve(ATTRIBUTES);
					// This blocks the worker thread until the whole list is loaded, so
					// getObjectsList sees every file.
					list.openSynchronously();
					for (SpooledFile file : list.getObjectsList()) {
						// Both comparisons are exact, so case and padding of the event values must
						// match the host's values.
						if (file.getJobName().equals(jobName) && file.getJobNumber().equals(jobNumber)) {
							rows.add(new Object[] { file.getName(), file.getNumber(), file.getJobName(),
									file.getJobUser(), file.getJobNumber(),
									file.getStringAttribute(PrintObject.ATTR_SPLFSTATUS),
									file.getIntegerAttribute(PrintObject.ATTR_PAGES),
									file.getStringAttribute(PrintObject.ATTR_OUTPUT_QUEUE),
									file.getStringAttribute(PrintObject.ATTR_DATE) + " "
											+ file.getStringAttribute(PrintObject.ATTR_TIME) });
						}
					}
				} catch (Exception e) {
					// The dialog opens on the UI thread. The table keeps its previous rows, and
					// the job ends with a cancel status, not an error status.
					sync.asyncExec(() -> MessageDialog.openError(viewer.getControl().getShell(),
							Messages.spools_dialog_title, Messages.spools_part_load_error + "\n" + e.getMessage()));
					return Status.CANCEL_STATUS;
				} finally {
					// The list is closed on both the success path and the failure path.
					list.close();
				}
				// The rows reach the viewer on the UI thread; the disposed check covers a part
				// that was closed while the job ran.
				sync.asyncExec(() -> {
					if (!viewer.getControl().isDisposed()) {
						viewer.setInput(rows);
					}
				});
				return Status.OK_STATUS;
			}
		}.schedule();
	}

	private static class SpooledFileLabelProvider extends LabelProvider implements ITableLabelProvider {
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			// The column index is the position in the row array, so the row layout must follow the
			// order of the titles.
			Object value = ((Object[]) element)[columnIndex];
			return value == null ? "" : value.toString();
		}
	}
}
