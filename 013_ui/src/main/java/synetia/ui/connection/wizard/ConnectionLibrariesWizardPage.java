/*
 * Wizard page for a connection's listed libraries and its object library. It records whether it
 * has ever been shown, and the wizard allows Finish only after that. Values are read back through
 * getters once the controls exist. The object library is upper-cased and cut to at most ten
 * characters.
 */
package synetia.ui.connection.wizard;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import synetia.i18n.Messages;
import synetia.ui.widgets.LibraryList;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.ui.services.help.EHelpService;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ConnectionLibrariesWizardPage extends WizardPage {

	/**
	 * Nothing in this class adds to it, so the list widget starts empty.
	 */
	private List<String> libraries = new LinkedList<>();
	private LibraryList fViewer;
	private boolean fIsSeen;
	private Text objectLibrary;
	private EHelpService fHelpService;

	public ConnectionLibrariesWizardPage(EHelpService pHelpService) {
		super(Messages.ui_conn_wiz_libs_page);
		this.fHelpService = pHelpService;
		setTitle(Messages.ui_conn_wiz_libs_title);
		setDescription(Messages.ui_conn_wiz_libs_desc);
	}

	@Override
	public void createControl(Composite parent) {
		Composite controls = new Composite(parent, SWT.NONE);

		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.horizontalSpacing = 18;
		controls.setLayout(gridLayout);

		Label labelListedLibraries = new Label(controls, SWT.NONE);
		labelListedLibraries.setText(Messages.ui_conn_wiz_libs_listed_libs);
		labelListedLibraries.setLayoutData(GridDataFactory.defaultsFor(labelListedLibraries).align(SWT.BEGINNING, SWT.BEGINNING).create());
		fViewer = new LibraryList(controls, SWT.BORDER | SWT.V_SCROLL);
		fViewer.setInput(libraries.toArray(new String[] {}));
		fViewer.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());

		// The decoration comes from the wizard's static helper, which loads its own icon for each
		// control and disposes it with that control.
		ConnectionWizard.addDecorator(fViewer, Messages.ui_conn_wiz_libs_col_ttt);

		// Object lib
		Label objectLibLabel = new Label(controls, SWT.NONE);
		objectLibLabel.setText(Messages.common_objlib + ":");
		objectLibrary = new Text(controls, SWT.BORDER);
		objectLibrary.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		ConnectionWizard.addDecorator(objectLibrary, Messages.ui_conn_wiz_custom_objectlibrary);
		
		setControl(controls);
	}

	public void performHelp() {
		fHelpService.displayHelp("synetia.help.MIW: Connections");
	}

	public boolean showAllLibraries() {
		return false;
	}

	public List<String> getListedLibraries() {
		return Arrays.asList(fViewer.getElements());
	}

	@Override
	public void setVisible(boolean pVisible) {
		// Only the first time the page becomes visible matters; hiding it later does not reset the
		// flag.
		if (pVisible) {
			fIsSeen = true;
		}
		super.setVisible(pVisible);
	}

	public boolean isSeen() {
		return fIsSeen;
	}

	public String getObjectLibrary() {
		// StringUtils.substring clamps the end index, so shorter text is kept whole: "mylib"
		// becomes "MYLIB", while "abcdefghijkl" becomes "ABCDEFGHIJ".
		return StringUtils.substring(objectLibrary.getText().toUpperCase(), 0, 10);
	}

}
