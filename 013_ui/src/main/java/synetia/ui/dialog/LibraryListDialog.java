package synetia.ui.dialog;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.Job;
import com.calnemex.common.util.ServiceUtils;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionManager;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.ui.widgets.LibraryList;

import org.eclipse.e4.ui.services.help.EHelpService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * The dialog that unifies viewing/editing the connection's system and
 * user library list.
 * 
 *
 */
public class LibraryListDialog extends TrayDialog {

	/**
	 * The logger class.
	 */
	private final Debug logger = Debug.getInstance();

	@Inject
	private final IConnection connection;

	@Inject
	EHelpService fHelpService;

	/**
	 * Holds every library part in job order: system, then current, then user. The user part is
	 * kept again as names in userLibraries, which the editable list starts from.
	 */
	private final List<Library> libraries;

	private final List<String> userLibraries = new ArrayList<String>();

	/** Viewer displaying a user list */
	private LibraryList fUserList;

	/**
	 * Label provider for the table of libraries in the library list.
	 *
	 */
	class LibraryListLabelProvider extends LabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			switch (columnIndex) {
			case 0:
				return ((Library)element).name;
			case 1:
				return ((Library)element).type;
			default:
				return ""; //$NON-NLS-1$
			}
		}
	}

	/**
	 * Create a new dialog for the specified parent shell and connection.
	 * @param shell the parent shell
	 * @param connection the connection whose library list is shown
	 */
	@Inject
	public LibraryListDialog(Shell shell, IConnection connection) {
		super(shell);
		this.connection = connection;
		// The library list is read in the constructor, so the host is queried before the dialog
		// opens.
		this.libraries = getLibraryList(connection);
	}

	/**
	 * Creates a list of individual libraries in the library list.
	 * Pass in a connection to get the corresponding system selected
	 * library list.
	 *
	 * @param connection for which to retrieve the library list.
	 * @return a list of library holders.
	 */
	private List<Library> getLibraryList(IConnection connection) {

		// Create a list for holding the individual libraries that make up
		// the library list.
		List<Library> libraries = new LinkedList<Library>();

		// Get the jobs of the command service; the library list is taken
		// from the first one.
		Job[] jobs = connection.getSystem().getJobs(AS400.COMMAND);

		// If the list of jobs is null or has no elements, then just return the empty list.
		if (jobs == null || jobs.length == 0) {
			return libraries;
		}
		
		Job job = jobs[0];

		// Each of the three parts is read in its own try block, so a failure in one is reported
		// and logged while the other parts are still collected.
		try {
			String[] systemLibraryList = job.getSystemLibraryList();
			if (systemLibraryList != null) {
				for (String library : systemLibraryList) {
					libraries.add(new Library(library, "*SYSTEM")); //$NON-NLS-1$
				}
			}

		} catch (Exception e) {
			Notifier.error(Messages.ui_dialog_libl_title, Messages.ui_dialog_libl_system_error);
			logger.error("Could not get system part of the library list.", e);
		}

		try {
			if (job.getCurrentLibraryExistence()) {
				libraries.add(new Library(job.getCurrentLibrary(), "*CURRENT")); //$NON-NLS-1$
			}

		} catch (Exception e) {
			Notifier.error(Messages.ui_dialog_libl_title, Messages.ui_dialog_libl_current_error);
			logger.error("Could not get current library.", e);
		}

		try {
			String[] userLibraryList = job.getUserLibraryList();
			if (userLibraryList != null) {
				for (String library : userLibraryList) {
					libraries.add(new Library(library, "*USER")); //$NON-NLS-1$
					// Filled as a side effect here; it stays empty if this part fails or there is
					// no job.
					userLibraries.add(library);
				}

			}
		} catch (Exception e) {
			Notifier.error(Messages.ui_dialog_libl_title, Messages.ui_dialog_libl_user_error);
			logger.error("Could not get user part of the library list.", e);
		}

		return libraries;
	}

	@Override
	public Control createDialogArea(Composite parent) {
		parent.getShell().setText(
				String.format(Messages.ui_dialog_libl_shell_title, connection.getName()));
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		container.setLayout(gridLayout);

		// Create a group to hold our jface viewer.
		Group grpSystemLibraryList = new Group(container, SWT.NONE);
		grpSystemLibraryList.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		grpSystemLibraryList.setText(Messages.ui_dialog_libl_syslibl);
		grpSystemLibraryList.setLayout(new FillLayout(SWT.HORIZONTAL));

		TableViewer viewer = new TableViewer(grpSystemLibraryList, SWT.BORDER | SWT.V_SCROLL);
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new LibraryListLabelProvider());

		createTableViewerColumn(viewer, Messages.ui_dialog_libl_col_library, 200);
		createTableViewerColumn(viewer, Messages.ui_dialog_libl_col_part, 100);

		
		// The table shows only the system and current entries; the user part is shown in the
		// editable list below.
		viewer.setInput(libraries.stream().filter(lib -> !"*USER".equals(lib.type)).collect(Collectors.toList())); //$NON-NLS-1$
		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		Group grpUserLibraryList = new Group(container, SWT.NONE);
		grpUserLibraryList.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		grpUserLibraryList.setText(Messages.ui_dialog_libl_userlibl);
		grpUserLibraryList.setLayout(new FillLayout(SWT.HORIZONTAL));

		// Create user library list list
		fUserList = new LibraryList(grpUserLibraryList, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(fUserList);
		fUserList.setInput(userLibraries.toArray(new String[0]));

		fHelpService.setHelp(container, "synetia.help.MIW: Connections/Library List");

		return container;
	}

	private void createTableViewerColumn(TableViewer viewer, String title, int width) {
		Table table = viewer.getTable();
		TableColumn column = new TableColumn(table, SWT.NONE);
		column.setText(title);
		column.setWidth(width);
		column.setResizable(true);
		column.setMoveable(true);
	}

	protected boolean isResizable() {
		return true;
	}

	@Override
	protected void okPressed() {

		try {
			// The same edited list is stored both as the user library list and as the custom user
			// libraries, and then the connection manager is told about the change.
			connection.setUserLibraryList(Arrays.asList(fUserList.getElements()));
			connection.setCustomUserLibraries(Arrays.asList(fUserList.getElements()));

			ServiceUtils.getOSGiService(getClass(), IConnectionManager.class).update(connection);

		} catch (Exception e) {
			MessageDialog.openError(getParentShell(), Messages.ui_dialog_liblerrSettingLibl, e.getMessage());
			logger.error("Issue processing library list" , e);
		}

		// The dialog closes even if saving failed; the error has already been shown and logged.
		super.okPressed();
	}
}
