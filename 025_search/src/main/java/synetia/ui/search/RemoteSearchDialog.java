/*
 * Collects a remote search and turns it into a RemoteSearchQuery. createDialogArea fills the
 * connection combo, preselects the last used active connection, and lays out source-file fields
 * and directory fields under two radio buttons. okPressed checks the connection and the chosen
 * scope's fields, builds the query with a 1-based engine number, injects it from the context and
 * closes. Any failed check sets an error message and keeps the dialog open.
 */
package synetia.ui.search;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionManager;
import synetia.i18n.Messages;
import synetia.services.api.IActiveConnectionService;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for a remote search: connection, search expression, case, engine (1 FNDSTRPDM, 2 grep, 3 grep of
 * /QOpenSys/pkgs), and the scope: library/file/member with a column range, or an IFS directory with a depth. OK
 * builds the {@link RemoteSearchQuery}, injected from the given context.
 */
public class RemoteSearchDialog extends TitleAreaDialog {

	/**
	 * The order is significant: okPressed adds 1 to the combo index, so FNDSTRPDM is engine 1 and
	 * the grep entries are 2 and 3.
	 */
	private static final String[] ENGINES = { "FNDSTRPDM", "grep (/usr/bin)", "grep (/QOpenSys/pkgs/bin)" };

	@Inject
	private IConnectionManager connectionManager;
	@Inject
	private IActiveConnectionService activeConnService;
	/**
	 * Used in okPressed to inject the built query.
	 */
	@Inject
	private IEclipseContext context;

	private Combo fConnection;
	private Text fSearchString;
	private Button fCase;
	private Combo fEngine;
	private Button fScopeSrcf;
	private Text fLibrary;
	private Text fFile;
	private Text fMember;
	private Button fAllColumns;
	private Text fFrom;
	private Text fTo;
	private Text fDirectory;
	private Text fDepth;

	/**
	 * Stays null until okPressed passes every check.
	 */
	private RemoteSearchQuery fQuery;

	@Inject
	public RemoteSearchDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(Messages.search_dialog_title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(Messages.search_dialog_title);
		setMessage(Messages.search_dialog_desc);
		Composite area = (Composite) super.createDialogArea(parent);
		Composite root = new Composite(area, SWT.NONE);
		root.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		root.setLayout(new GridLayout(2, false));

		label(root, Messages.search_dialog_conn);
		fConnection = new Combo(root, SWT.READ_ONLY);
		fConnection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		fConnection.setToolTipText(Messages.search_choose_conn);
		for (IConnection connection : connectionManager.list()) {
			fConnection.add(connection.getName());
		}
		IConnection last = activeConnService.getLastUsedActiveConnection();
		if (last != null) {
			// If the last used name is not in the combo, indexOf gives -1, which SWT's select
			// ignores, leaving no selection.
			fConnection.select(fConnection.indexOf(last.getName()));
		}

		label(root, Messages.search_dialog_searchexp);
		fSearchString = text(root, "");
		// An empty cell fills the first column, so the case checkbox sits under the search text in
		// the two-column grid.
		new Label(root, SWT.NONE);
		fCase = new Button(root, SWT.CHECK);
		fCase.setText(Messages.search_dialog_case);

		label(root, Messages.search_dialog_engine);
		fEngine = new Combo(root, SWT.READ_ONLY);
		fEngine.setItems(ENGINES);
		fEngine.select(0);

		Group scope = new Group(root, SWT.NONE);
		scope.setText(Messages.search_dialog_scope);
		scope.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		// Four columns hold two label and text pairs per row; the radio buttons and the
		// all-columns box span cells to start new rows.
		scope.setLayout(new GridLayout(4, false));

		fScopeSrcf = new Button(scope, SWT.RADIO);
		fScopeSrcf.setText(Messages.search_dialog_search_srcf);
		fScopeSrcf.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		fScopeSrcf.setSelection(true);
		label(scope, Messages.search_dialog_lib);
		fLibrary = text(scope, Messages.search_lib_ttt);
		label(scope, Messages.search_dialog_file);
		fFile = text(scope, Messages.search_file_ttt);
		label(scope, Messages.search_dialog_member);
		fMember = text(scope, Messages.search_member_ttt);
		// Defaults are member *ALL and columns 1 to 100. Since "all columns" starts checked, From
		// and To are ignored until it is cleared.
		fMember.setText("*ALL");
		fAllColumns = new Button(scope, SWT.CHECK);
		fAllColumns.setText(Messages.search_dialog_allcols);
		fAllColumns.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		fAllColumns.setSelection(true);
		label(scope, Messages.search_dialog_from);
		fFrom = text(scope, "");
		fFrom.setText("1");
		label(scope, Messages.search_dialog_to);
		fTo = text(scope, "");
		fTo.setText("100");

		Button scopeDir = new Button(scope, SWT.RADIO);
		scopeDir.setText(Messages.search_dialog_search_dir);
		scopeDir.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		label(scope, Messages.search_dialog_dir);
		fDirectory = text(scope, "");
		label(scope, Messages.search_dialog_depth);
		fDepth = text(scope, Messages.search_dialog_depth_help);
		// The default depth is -1; what depth values mean is left to the help tooltip.
		fDepth.setText("-1");
		return area;
	}

	private static void label(Composite parent, String text) {
		new Label(parent, SWT.NONE).setText(text);
	}

	private static Text text(Composite parent, String toolTip) {
		Text text = new Text(parent, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		text.setToolTipText(toolTip);
		return text;
	}

	@Override
	protected void okPressed() {
		// With a read-only combo, an index below 0 means no connection was chosen.
		if (fConnection.getSelectionIndex() < 0) {
			setErrorMessage(Messages.search_dialog_noconn);
			return;
		}
		IConnection connection = connectionManager.get(fConnection.getText());
		// The name may no longer resolve, or the connection may be closed.
		if (connection == null || !connection.isConnected()) {
			setErrorMessage(Messages.search_dialog_nopenconn);
			return;
		}
		// A combo index of 1 gives engine 2, the /usr/bin grep.
		int engine = fEngine.getSelectionIndex() + 1;
		boolean caseSensitive = fCase.getSelection();
		try {
			if (fScopeSrcf.getSelection()) {
				// Library, file and member are trimmed and upper-cased, so " mylib " becomes
				// "MYLIB"; the search string is passed as typed.
				String library = fLibrary.getText().trim().toUpperCase();
				String file = fFile.getText().trim().toUpperCase();
				String member = fMember.getText().trim().toUpperCase();
				if (library.isEmpty() || file.isEmpty() || member.isEmpty()) {
					setErrorMessage(Messages.search_dialog_nosrcf);
					return;
				}
				// Source-file scope passes an empty directory and depth 0. Only the variant with a
				// column range reads From and To, and a non-number there throws
				// NumberFormatException, which is caught below.
				fQuery = fAllColumns.getSelection()
						? new RemoteSearchQuery(connection, fSearchString.getText(), engine, "", 0, library, file, member, caseSensitive)
						: new RemoteSearchQuery(connection, fSearchString.getText(), engine, "", 0, library, file, member, caseSensitive,
								number(fFrom), number(fTo));
			} else {
				// The workspace store keys folders without a trailing slash: /home/DEMO/t1/ is /home/DEMO/t1.
				String directory = fDirectory.getText().trim().replaceAll("(.)/+$", "$1");
				// FNDSTRPDM searches source files only: a directory is searched with grep.
				if (directory.isEmpty() || engine == 1) {
					setErrorMessage(Messages.search_dialog_nodir);
					return;
				}
				// Directory scope passes empty library, file and member; the depth field is parsed
				// here.
				fQuery = new RemoteSearchQuery(connection, fSearchString.getText(), engine, directory, number(fDepth), "", "",
						"", caseSensitive);
			}
		} catch (NumberFormatException e) {
			// The message comes from number(), which has already moved focus to the field at
			// fault.
			setErrorMessage(e.getMessage());
			return;
		}
		// Injection happens only after a query was built, so an invalid dialog never reaches the
		// context.
		ContextInjectionFactory.inject(fQuery, context);
		// Closes the dialog with OK, only after every check passed.
		super.okPressed();
	}

	/** The field's whole number; otherwise the exception's message says what is wrong in the field. */
	private int number(Text field) {
		String value = field.getText().trim();
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			field.setFocus();
			// Empty text gets the empty-number message; other text is put into the message, so
			// "1O" names the value it rejected.
			throw new NumberFormatException(value.isEmpty() ? Messages.pref_val_number_empty : String.format(Messages.pref_val_number_valid, value));
		}
	}

	/** The query built by OK, or null when the dialog was cancelled. */
	public RemoteSearchQuery getQuery() {
		// Also null while OK has not yet passed its checks.
		return fQuery;
	}
}
