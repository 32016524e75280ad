/*
 * Wizard page collecting a connection's job description, an editable custom library list, and two
 * checkboxes for replacing the user library list and for showing the library list. Controls sit in
 * a two-column grid of label and field. Several fields carry an information decoration whose hover
 * text comes from the message bundle. The wizard reads the values back through the public getters
 * after createControl has run, and the library list starts empty.
 */
package synetia.ui.connection.wizard;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import synetia.i18n.Messages;
import synetia.ui.widgets.LibraryList;

import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.e4.ui.services.help.EHelpService;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ConnectionCustomLibraryListWizardPage extends WizardPage {

	/**
	 * Nothing in this class adds to it, so it only seeds the library list widget with an empty
	 * array.
	 */
	private List<String> libraries = new LinkedList<>();
	private Button replaceLibraries;
	private LibraryList viewer;
	private Text txtJobDescription;
	private IResourcePool imagePool;
	private Button showLibraryList;
	private EHelpService fHelpService;

	public ConnectionCustomLibraryListWizardPage(IResourcePool imagePool, EHelpService pHelpService) {
		super(Messages.ui_conn_wiz_custom_page);
		this.imagePool = imagePool;
		this.fHelpService = pHelpService;
		setTitle(Messages.ui_conn_wiz_custom_title);
		setDescription(Messages.ui_conn_wiz_custom_desc);
	}

	@Override
	public void createControl(Composite parent) {
		Composite controls = new Composite(parent, SWT.NONE);

		// Two columns: each row is a label followed by its input control.
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.horizontalSpacing = 18;
		controls.setLayout(gridLayout);

		// Job Description
		Label labelJobDescription = new Label(controls, SWT.NONE);
		labelJobDescription.setText(Messages.ui_conn_wiz_custom_jobd);
		txtJobDescription = new Text(controls, SWT.BORDER);
		txtJobDescription.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		String text = Messages.ui_conn_wiz_custom_jobd_ttt;
		decorateField(txtJobDescription, text);

		// Custom Libraries
		Label labelCustomLibraries = new Label(controls, SWT.NONE);
		labelCustomLibraries.setText(Messages.ui_conn_wiz_custom_userlist);
		// The label is top-aligned so it sits beside the top of the list widget, which grabs extra
		// vertical space.
		labelCustomLibraries.setLayoutData(GridDataFactory.defaultsFor(labelCustomLibraries).align(SWT.BEGINNING, SWT.BEGINNING).create());
		viewer = new LibraryList(controls, SWT.NONE);
		viewer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		viewer.setInput(libraries.toArray(new String[] {}));
		text = Messages.ui_conn_wiz_custom_col_lib_ttt;
		decorateField(viewer, text);
		
		// Replace libraries
		Label labelReplaceLibrares = new Label(controls, SWT.NONE);
		labelReplaceLibrares.setText(Messages.ui_conn_wiz_custom_replace);
		replaceLibraries = new Button(controls, SWT.CHECK);
		// Both checkboxes start unchecked.
		replaceLibraries.setSelection(false);
		replaceLibraries.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());

		// Library list
		Label labelLibraryList = new Label(controls, SWT.NONE);
		labelLibraryList.setText(Messages.ui_conn_wiz_libs_show_libl);
		showLibraryList = new Button(controls, SWT.CHECK);
		showLibraryList.setSelection(false);
		showLibraryList.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		decorateField(showLibraryList, Messages.ui_conn_wiz_showlibl_libs);

		setControl(controls);
	}

	public void performHelp() {
		// Shows the same connections help topic as the libraries page.
		fHelpService.displayHelp("synetia.help.MIW: Connections");
	}

	public boolean showLibraryList() {
		return showLibraryList.getSelection();
	}

	/**
	 * Adds an information icon at the control's top-left that stays visible, not only on focus,
	 * with the given text as its description; the image comes from the shared resource pool.
	 */
	private void decorateField(Control control, String text) {
		ControlDecoration deco = new ControlDecoration(control, SWT.TOP | SWT.LEFT);
		Image image = imagePool.getImageUnchecked("IMAGE_INFORMATION");
		deco.setImage(image);
		deco.setDescriptionText(text);
		deco.setShowOnlyOnFocus(false);
	}

	public boolean replaceLibraries() {
		return replaceLibraries.getSelection();
	}

	public List<String> getCustomLibraries() {
		// Returns the list widget's current elements as a fixed-size list backed by that array;
		// the wizard copies it into a LinkedList before storing it.
		return Arrays.asList(viewer.getElements());
	}

	public String getJobDescription() {
		// Upper-cased with the default locale; an empty field yields an empty string.
		return txtJobDescription.getText().toUpperCase();
	}

}
