/*
 * Lists the filters of an injected FilterManager and edits one of them at a time. The editor works
 * on a clone held in fFilter. show loads that clone into the fields, and apply writes the fields
 * back into it and saves it. refresh reloads the list from the manager and reselects a filter by
 * name, so every store change made here ends with a refresh. The editor controls must exist before
 * the first refresh, because show writes into them.
 */
package synetia.ui.explorer.filter;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.List;

import synetia.i18n.Messages;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * Edits the remote explorer filters of the {@link FilterManager}: the list on the left shows every
 * filter with its active state as check mark; the criteria of the selected filter are edited on
 * the right and saved with Apply or OK. Entries of a criteria field are separated by commas and
 * may be generic (e.g. QRPG*). Adding, copying, deleting, importing and exporting act on the store
 * at once; listeners are notified when the dialog closes.
 */
public class FilterDialog extends TitleAreaDialog {

	/**
	 * Offset from CLIENT_ID so that buttonPressed can tell Apply apart from the standard OK and
	 * Cancel ids.
	 */
	private static final int APPLY_ID = IDialogConstants.CLIENT_ID + 1;

	/**
	 * Field injection runs after the constructor, so this and fContext are available in
	 * createDialogArea but not in the constructor.
	 */
	@Inject
	private FilterManager fFilterManager;

	/** Holds the name of the filter last chosen in the filter menu, which is shown first. */
	@Inject
	private IEclipseContext fContext;

	/**
	 * Holds the list returned by getFilters; only one row can be selected, matching the single
	 * filter shown in fFilter.
	 */
	private CheckboxTableViewer fViewer;
	private Text fName;
	private Button fIfs;
	private Button fSourceFiles;
	private Text fLibraries;
	private Text fObjects;
	private Text fObjectTypes;
	private Text fAttributes;
	private Text fMembers;
	private Text fMemberTypes;
	private Text fDirectories;
	private Text fExtensions;

	/** The filter shown on the right, or null. */
	private Filter fFilter;

	/**
	 * The parent is the active shell taken from the context; RESIZE is added to the default style.
	 */
	@Inject
	public FilterDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.ui_filter_title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(Messages.ui_filter_title);
		setMessage(Messages.ui_filter_desc);
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(3, false));

		fViewer = CheckboxTableViewer.newCheckList(container, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		GridData listData = new GridData(SWT.FILL, SWT.FILL, false, true);
		listData.widthHint = 200;
		listData.heightHint = 300;
		fViewer.getTable().setLayoutData(listData);
		fViewer.setContentProvider(ArrayContentProvider.getInstance());
		// Check marks are read from each filter's isActive; the viewer refresh in apply re-reads
		// them.
		fViewer.setCheckStateProvider(new ICheckStateProvider() {
			@Override
			public boolean isChecked(Object element) {
				return ((Filter) element).isActive();
			}

			@Override
			public boolean isGrayed(Object element) {
				return false;
			}
		});
		fViewer.addCheckStateListener(e -> {
			Filter filter = (Filter) e.getElement();
			// The stored filter is changed, not the edited fields; a shown filter keeps its
			// unsaved edits.
			filter.setActive(e.getChecked()).save();
			// Compared with equals because fFilter is a clone. Updating the clone as well keeps a
			// later apply from saving the old active state back.
			if (filter.equals(fFilter)) {
				fFilter.setActive(e.getChecked());
			}
		});
		fViewer.addSelectionChangedListener(e -> {
			Filter selected = (Filter) ((IStructuredSelection) e.getSelection()).getFirstElement();
			// Reselecting the filter already shown keeps its unsaved field edits. Choosing another
			// filter replaces the fields without applying them, so those edits are lost. An empty
			// selection leaves the editor unchanged.
			if (selected != null && !selected.equals(fFilter)) {
				show(selected);
			}
		});

		Composite buttons = new Composite(container, SWT.NONE);
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		buttons.setLayout(new GridLayout(1, true));
		createListButton(buttons, Messages.FilterDialog_add_filter, () -> addFilter(null));
		createListButton(buttons, Messages.FilterDialog_copy, () -> {
			// Copy does nothing when no filter is shown.
			if (fFilter != null)
				addFilter(fFilter);
		});
		createListButton(buttons, Messages.common_delete, this::deleteFilter);
		createListButton(buttons, Messages.FilterDialog_import, () -> {
			fFilterManager.importFilters(getShell());
			// After an import the list is reloaded and the first filter is selected.
			refresh(null);
		});
		createListButton(buttons, Messages.FilterDialog_export, () -> fFilterManager.exportFilters(getShell()));

		createEditor(container);
		// The name stored under this context key is selected first; if it is missing or not found,
		// the first filter is selected.
		refresh((String) fContext.get(FilterManager.KEY_LAST_SELECTED_FILTER));
		return area;
	}

	private void createEditor(Composite parent) {
		Composite editor = new Composite(parent, SWT.NONE);
		editor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		editor.setLayout(new GridLayout(2, false));

		new Label(editor, SWT.NONE).setText(Messages.FilterDialog_filter_name);
		// Read-only because a name is only chosen through NewFilterDialog; apply never writes it
		// back.
		fName = new Text(editor, SWT.BORDER | SWT.READ_ONLY);
		fName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		fIfs = new Button(editor, SWT.CHECK);
		fIfs.setText(Messages.FilterDialog_tbtmIfs_text);
		fIfs.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		TabFolder tabs = new TabFolder(editor, SWT.NONE);
		tabs.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		Composite objects = createTab(tabs, Messages.FilterDialog_libraries);
		fLibraries = createField(objects, Messages.FilterDialog_lib_generic);
		fObjects = createField(objects, Messages.FilterDialog_objects_gen);
		fObjectTypes = createField(objects, Messages.FilterDialog_obj_types);
		fAttributes = createField(objects, Messages.FilterDialog_attr_gen);
		fSourceFiles = new Button(objects, SWT.CHECK);
		fSourceFiles.setText(Messages.ui_filter_srcf);
		fSourceFiles.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Composite members = createTab(tabs, Messages.FilterDialog_members_tab);
		fMembers = createField(members, Messages.FilterDialog_mbrs_gen);
		fMemberTypes = createField(members, Messages.FilterDialog_mbr_types_gen);

		Composite ifs = createTab(tabs, Messages.FilterDialog_tbtmIfs_text);
		fDirectories = createField(ifs, Messages.FilterDialog_ifs);
		fExtensions = createField(ifs, Messages.FilterDialog_extens_gen);
	}

	/**
	 * The page composite is created on the folder and attached with setControl, as SWT tab items
	 * require.
	 */
	private Composite createTab(TabFolder folder, String text) {
		TabItem item = new TabItem(folder, SWT.NONE);
		item.setText(text);
		Composite tab = new Composite(folder, SWT.NONE);
		tab.setLayout(new GridLayout(2, false));
		item.setControl(tab);
		return tab;
	}

	/**
	 * Each call fills one row of the two-column grid: a label, then a text with a width hint of
	 * 300.
	 */
	private Text createField(Composite parent, String label) {
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, SWT.BORDER);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 300;
		text.setLayoutData(data);
		return text;
	}

	private void createListButton(Composite parent, String text, Runnable action) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		button.addListener(SWT.Selection, e -> action.run());
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Created before the standard buttons so Apply sits to their left. It is not the default
		// button, so Enter still triggers OK.
		createButton(parent, APPLY_ID, Messages.FilterDialog_apply, false);
		super.createButtonsForButtonBar(parent);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Handled here because the inherited buttonPressed only acts on OK and Cancel. The saved
		// message appears only if a filter was actually stored.
		if (buttonId == APPLY_ID) {
			if (apply()) {
				setMessage(Messages.FilterDialog_msg_saved);
			}
		} else {
			super.buttonPressed(buttonId);
		}
	}

	@Override
	protected void okPressed() {
		// The result is ignored: with no filter shown the dialog closes without saving anything.
		apply();
		super.okPressed();
	}

	@Override
	public boolean close() {
		// Runs on every close path (OK, Cancel or closing the shell), so listeners hear of store
		// changes made by the list buttons even after a Cancel.
		fFilterManager.notifyListeners();
		return super.close();
	}

	/**
	 * Reloads the list from the store and selects the filter of the name, or the first one.
	 */
	private void refresh(String pSelect) {
		List<Filter> filters = fFilterManager.getFilters();
		fViewer.setInput(filters);
		Filter select = filters.isEmpty() ? null : filters.get(0);
		for (Filter filter : filters) {
			// With duplicate names the last match wins. A null pSelect never matches, so the first
			// filter stays selected.
			if (filter.getName().equals(pSelect)) {
				select = filter;
			}
		}
		// Clears the shown filter before reselecting. The direct show call below then loads the
		// chosen filter, or blanks and disables every field when the list is empty.
		fFilter = null;
		if (select != null) {
			fViewer.setSelection(new StructuredSelection(select), true);
		}
		show(select);
	}

	private void show(Filter pFilter) {
		// A clone keeps edits off the list entries until apply. With null, a new Filter supplies
		// empty values for the fields.
		fFilter = pFilter == null ? null : pFilter.clone();
		boolean enabled = fFilter != null;
		Filter filter = enabled ? fFilter : new Filter();
		fName.setText(filter.getName());
		fIfs.setSelection(filter.isIfs());
		fSourceFiles.setSelection(filter.isSelectSourceFiles());
		fLibraries.setText(join(filter.getLibraries()));
		fObjects.setText(join(filter.getObjects()));
		fObjectTypes.setText(join(filter.getObjectTypes()));
		fAttributes.setText(join(filter.getObjectAttributes()));
		fMembers.setText(join(filter.getMembers()));
		fMemberTypes.setText(join(filter.getMemberTypes()));
		fDirectories.setText(join(filter.getDirectories()));
		fExtensions.setText(join(filter.getExtensions()));
		// fName is not in this list; it stays enabled but is read-only anyway.
		for (Control control : new Control[] { fIfs, fSourceFiles, fLibraries, fObjects, fObjectTypes, fAttributes,
				fMembers, fMemberTypes, fDirectories, fExtensions }) {
			control.setEnabled(enabled);
		}
	}

	/**
	 * Saves the fields into the shown filter; QSYS names are upper-cased, IFS paths keep their
	 * case.
	 *
	 * @return false when no filter is shown
	 */
	private boolean apply() {
		// QSYS fields are upper-cased and IFS fields keep their case: "qrpg*; qcl" becomes QRPG*
		// and QCL.
		if (fFilter == null) {
			return false;
		}
		fFilter.setIfs(fIfs.getSelection());
		fFilter.setSelectSourceFiles(fSourceFiles.getSelection());
		fFilter.setLibraries(split(fLibraries.getText(), true));
		fFilter.setObjects(split(fObjects.getText(), true));
		fFilter.setObjectTypes(split(fObjectTypes.getText(), true));
		fFilter.setObjectAttributes(split(fAttributes.getText(), true));
		fFilter.setMembers(split(fMembers.getText(), true));
		fFilter.setMemberTypes(split(fMemberTypes.getText(), true));
		fFilter.setDirectories(split(fDirectories.getText(), false));
		fFilter.setExtensions(split(fExtensions.getText(), false));
		// The manager is set on the clone before saving, as addFilter does for new filters.
		fFilter.setManager(fFilterManager);
		fFilter.save();
		// Refreshes labels and check marks after the save.
		fViewer.refresh();
		return true;
	}

	/**
	 * Asks for a new name (with group) and stores a new filter, or a copy of the given one.
	 */
	private void addFilter(Filter pTemplate) {
		NewFilterDialog dialog = new NewFilterDialog(getShell()).setFilterManager(fFilterManager);
		if (pTemplate != null) {
			// A copy starts with the template's name pre-filled in the name dialog.
			dialog.setFilterName(pTemplate.getName());
		}
		if (dialog.open() != Window.OK) {
			return;
		}
		// The name is checked only after the dialog closes. If it exists, nothing is stored and
		// the error stays shown until the next successful add.
		if (fFilterManager.getFilter(dialog.getFilterName()) != null) {
			setErrorMessage(Messages.FilterDialog_fltr_exists);
			return;
		}
		setErrorMessage(null);
		// The template is fFilter, so a copy takes the values last shown or applied, not field
		// edits that are still unsaved.
		Filter filter = pTemplate == null ? new Filter() : pTemplate.clone();
		filter.setName(dialog.getFilterName());
		filter.setManager(fFilterManager);
		filter.save();
		refresh(filter.getName());
	}

	private void deleteFilter() {
		if (fFilter == null) {
			return;
		}
		if (MessageDialog.openConfirm(getShell(), Messages.FilterDialog_dlt_filters,
				Messages.FilterDialog_dlt_confirm + " " + fFilter.getName() + " " + Messages.FilterDialog_dlt_confirm_2)) {
			// Passes the shown clone; refresh(null) then selects the first remaining filter.
			fFilterManager.deleteFilter(fFilter);
			refresh(null);
		}
	}

	private static String join(String[] pValues) {
		// The separator ", " matches split, so show followed by apply reproduces the same entries:
		// {"A","B"} becomes "A, B" and splits back to A and B.
		return String.join(", ", pValues);
	}

	/**
	 * Splits a field at commas and semicolons; blank entries are dropped.
	 */
	static String[] split(String pText, boolean pUpperCase) {
		List<String> result = new ArrayList<>();
		// " a; b,, " with upper-casing gives {"A","B"}. An empty field gives an empty array,
		// because its single empty piece is dropped.
		for (String value : pText.split("[,;]")) {
			value = value.trim();
			if (!value.isEmpty()) {
				result.add(pUpperCase ? value.toUpperCase() : value);
			}
		}
		return result.toArray(new String[0]);
	}
}
