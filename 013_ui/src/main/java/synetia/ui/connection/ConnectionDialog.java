/*
 * Edits the settings of one injected IConnection in a resizable title-area dialog. postConstruct
 * copies the connection's listed and custom library lists into local lists. createDialogArea then
 * builds the two-column form in buildControls and fills it from the connection in
 * initializeControls. okPressed validates the server field, writes every field back in applyValues
 * and passes the connection to IConnectionManager.update before closing. Values are only written
 * on OK, so cancelling leaves the connection as it was.
 */
package synetia.ui.connection;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionManager;
import synetia.i18n.Messages;
import synetia.ui.connection.wizard.ConnectionWizard;
import synetia.ui.widgets.LibraryList;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.services.help.EHelpService;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ConnectionDialog extends TitleAreaDialog {
	@Inject
	private IConnection connection;
	@Inject
	private IConnectionManager connectionManager;
	@Inject
	private IResourcePool imagePool;
	@Inject
	EHelpService fHelpService;
	
	private Text txtServer;
	private Text txtUsername;
	private Button showLibraryList;
	private Button replaceLibraryList;
	private Text txtJobDescription;
	private LibraryList viewerListedLibraries;
	private LibraryList viewerCustomLibraries;
	private Text objectLibrary;
	/**
	 * Working copies of the connection's library lists, filled in postConstruct and used only as
	 * the starting input of the two LibraryList viewers; the values saved on OK are read back from
	 * the viewers.
	 */
	private List<String> listedLibraries = new LinkedList<>();
	private List<String> customLibraries = new LinkedList<>();
	private Button fSecureBtn;

	@Inject
	public ConnectionDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
		super(shell);
	}
	
	/**
	 * Runs after field injection, so connection is available here but not in the constructor; the
	 * lists are appended to, so a second call would duplicate entries.
	 */
	@PostConstruct
	public void postConstruct() {
		listedLibraries.addAll(connection.getListedLibraries());
		customLibraries.addAll(connection.getCustomUserLibraries());
	}
	
	@Override
	protected Point getInitialSize() {
		// Starting size in pixels, 550 wide and 648 high; the user can still resize because
		// isResizable returns true.
		return new Point(550, 648);
	}

	/**
	 * Create control components
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(Messages.ui_conn_dialog_title);
		setMessage(String.format(Messages.ui_conn_dialog_subtitle, connection.getName()));

		// The title image is an SWT resource created here, so the dispose listener on parent frees
		// it when the dialog area is disposed.
		Image newTitleImage = new Image(parent.getShell().getDisplay(), getClass().getResourceAsStream("/icons/server-wizard.png"));
		parent.addDisposeListener(e -> newTitleImage.dispose());
		setTitleImage(newTitleImage);
		
		parent.getShell().setText(Messages.ui_conn_dialog_title);

		Composite controls = buildControls(parent);

		// This must follow buildControls because it writes into the widgets created there, and it
		// overrides the checked defaults that buildControls sets.
		initializeControls();

		// Selecting the server text lets the user overtype the current name straight away.
		txtServer.selectAll();
		
		fHelpService.setHelp(controls, "synetia.help.MIW: Connections");

		return controls;
	}

	private void initializeControls() {
		txtServer.setText(connection.getSystemName());
				
		// With the system property synetia.pub400 set to "true", the server name stays fixed
		// and cannot be edited.
		if (Boolean.TRUE.toString().equals(System.getProperties().getProperty("synetia.pub400", Boolean.FALSE.toString()))) {
			txtServer.setEnabled(false);
		}
		
		fSecureBtn.setSelection(connection.isSecure());
		// defaultString turns a null value into "", because SWT Text.setText rejects null.
		txtUsername.setText(StringUtils.defaultString(connection.getUsername()));
		showLibraryList.setSelection(connection.showLibraryList());
		replaceLibraryList.setSelection(connection.isReplaceUserLibraryList());
		txtJobDescription.setText(StringUtils.defaultString(connection.getJobDescription()));
		objectLibrary.setText(StringUtils.defaultString(connection.getObjectLibrary()));		
	}

	private Composite buildControls(Composite parent) {
		// The title-area dialog's own composite holds a new composite, so the form gets its own
		// two-column GridLayout.
		Composite dialogArea  = (Composite) super.createDialogArea(parent);
		Composite controls    = new Composite(dialogArea, SWT.NONE);
		
		controls.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Each row is a label followed by its control; the pairs of empty Labels below fill one
		// whole row as spacers.
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 5;
		gridLayout.marginHeight = 5;
		gridLayout.verticalSpacing = 5;
		gridLayout.horizontalSpacing = 18;
		controls.setLayout(gridLayout);

		Label lblServer = new Label(controls, SWT.NONE);
		lblServer.setText(Messages.ui_conn_dialog_server);

		txtServer = new Text(controls, SWT.BORDER);
		txtServer.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());

		Label lblSecure = new Label(controls, SWT.NONE);
		lblSecure.setText(Messages.ui_conn_dialog_secure);

		fSecureBtn = new Button(controls, SWT.CHECK);
		fSecureBtn.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		
		Label lblUsername = new Label(controls, SWT.NONE);
		lblUsername.setText(Messages.ui_conn_dialog_user);

		txtUsername = new Text(controls, SWT.BORDER);
		txtUsername.setLayoutData(GridDataFactory.fillDefaults().create());

		new Label(controls, SWT.NONE);
		new Label(controls, SWT.NONE);

		Label labelListedLibraries = new Label(controls, SWT.NONE);
		labelListedLibraries.setText(Messages.ui_conn_dialog_listed);
		labelListedLibraries.setLayoutData(GridDataFactory.defaultsFor(labelListedLibraries).align(SWT.BEGINNING, SWT.BEGINNING).create());

		viewerListedLibraries = composeViewerListedLibraries(controls);
		// minSize(-1, 100) keeps the list at least 100 pixels tall and leaves the width to the
		// layout; the custom list below uses the same rule, so the two share extra height.
		GridDataFactory.fillDefaults().grab(true, true).minSize(-1, 100).applyTo(viewerListedLibraries);

		Label labelObjectLibrary = new Label(controls, SWT.NONE);
		labelObjectLibrary.setText(Messages.common_objlib + ":");

		objectLibrary = new Text(controls, SWT.BORDER);
		objectLibrary.setLayoutData(GridDataFactory.fillDefaults().create());
		ConnectionWizard.addDecorator(objectLibrary, Messages.ui_conn_wiz_custom_objectlibrary);

		new Label(controls, SWT.NONE);
		new Label(controls, SWT.NONE);

		Label labelJobDescription = new Label(controls, SWT.NONE);
		labelJobDescription.setText(Messages.ui_conn_dialog_jobd);

		txtJobDescription = new Text(controls, SWT.BORDER);
		txtJobDescription.setLayoutData(GridDataFactory.fillDefaults().create());
		String text = Messages.ui_conn_dialog_jobd_ttt;
		decorateField(txtJobDescription, text);

		Label labelCustomLibraries = new Label(controls, SWT.NONE);
		labelCustomLibraries.setText(Messages.ui_conn_dialog_userlibl);
		labelCustomLibraries.setLayoutData(GridDataFactory.defaultsFor(labelCustomLibraries).align(SWT.BEGINNING, SWT.BEGINNING).create());

		viewerCustomLibraries = composeViewerCustomLibraries(controls);
		GridDataFactory.fillDefaults().grab(true, true).minSize(-1, 100).applyTo(viewerCustomLibraries);

		Label labelReplaceLibraryList = new Label(controls, SWT.NONE);
		labelReplaceLibraryList.setText(Messages.ui_conn_dialog_replace);

		replaceLibraryList = new Button(controls, SWT.CHECK);
		replaceLibraryList.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			}
		});
		// Both checkboxes start checked here, but initializeControls later replaces them with the
		// connection's own values.
		replaceLibraryList.setSelection(true);
		replaceLibraryList.setLayoutData(GridDataFactory.fillDefaults().create());

		Label labelLibraryList = new Label(controls, SWT.NONE);
		labelLibraryList.setText(Messages.ui_conn_dialog_libl);

		showLibraryList = new Button(controls, SWT.CHECK);
		showLibraryList.setSelection(true);
		showLibraryList.setLayoutData(GridDataFactory.fillDefaults().create());
		ConnectionWizard.addDecorator(showLibraryList, Messages.ui_conn_wiz_showlibl_libs);

		return controls;
	}

	private LibraryList composeViewerListedLibraries(Composite controls) {
		LibraryList viewer = new LibraryList(controls, SWT.BORDER);
		// The viewer receives a new array built from the list, so edits made in the viewer do not
		// change listedLibraries.
		viewer.setInput(listedLibraries.toArray(new String[]{}));
		
		String text = Messages.ui_conn_dialog_col_lib_ttt;
		decorateField(viewer, text);

		return viewer;
	}
	
	private LibraryList composeViewerCustomLibraries(Composite controls) {
		LibraryList viewer = new LibraryList(controls, SWT.BORDER);
		viewer.setInput(customLibraries.toArray(new String[]{}));
		
		String text = Messages.ui_conn_dialog_col_lib_ttt;
		decorateField(viewer, text);	

		return viewer;
	}

	@Override
	protected void okPressed() {
		// If validation fails, the dialog stays open with an error message and nothing is written.
		if (isValid()) {
			applyValues();
			// The values are applied before update so the manager receives the edited state, and
			// super.okPressed closes the dialog last.
			connectionManager.update(connection);
			super.okPressed();	
		}
	}

	private void applyValues() {
		connection.setSystemName(txtServer.getText().trim());
		connection.setSecure(fSecureBtn.getSelection());
		connection.setUsername(txtUsername.getText().trim());
		connection.setShowLibraryList(showLibraryList.getSelection());
		// Listed libraries are saved as a HashSet, which drops duplicates and order, whereas
		// custom libraries below go into a LinkedList that keeps both.
		connection.setListedLibraries(new HashSet<>(Arrays.asList(viewerListedLibraries.getElements())));
		// Saving always clears the show-all-libraries flag, whatever its value was before.
		connection.setShowAllLibraries(false);
		connection.setReplaceUserLibraryList(replaceLibraryList.getSelection());
		connection.setCustomUserLibraries(new LinkedList<>(Arrays.asList(viewerCustomLibraries.getElements())));
		// Trimmed and upper-cased, e.g. " qgpl/myjobd " is saved as "QGPL/MYJOBD".
		connection.setJobDescription(txtJobDescription.getText().trim().toUpperCase());
		// Keeps at most the first 10 characters without trimming and gives null for null input,
		// e.g. "MYOBJLIBRARY" becomes "MYOBJLIBRA".
		connection.setObjectLibrary(StringUtils.substring(objectLibrary.getText(), 0, 10));
	}

	private boolean isValid() {
		// Only the server name is checked; an empty or whitespace-only entry fails.
		if (txtServer.getText().trim().isEmpty()) {
			setErrorMessage(Messages.ui_conn_dialog_server_invalid);
			return false;
		}
		return true;
	}
	
	private void decorateField(Control control, String text) {
		// Places an information icon at the top-left of the control, with the given text as its
		// description, shown whether or not the control has focus.
		ControlDecoration deco = new ControlDecoration(control, SWT.TOP | SWT.LEFT);
		Image image = imagePool.getImageUnchecked("IMAGE_INFORMATION");
		deco.setImage(image);
		deco.setDescriptionText(text);
		deco.setShowOnlyOnFocus(false);
	}

	@Override
	protected boolean isResizable() {
		return true;
	}
}
