/*
 * Dialog that asks for an optional group and a filter name and joins them as "group / name", the
 * form the filter menu splits into submenus. setFilterManager must be called before the dialog
 * opens, because the dialog area reads existing groups from it and validation checks names against
 * it; setFilterName can preload a name. As the user types, the joined name is rebuilt, and OK is
 * enabled only when that name is non-empty and not yet a filter. After OK, getFilterName returns
 * the result.
 */
package synetia.ui.explorer.filter;

import synetia.i18n.Messages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NewFilterDialog extends TitleAreaDialog {

    private FilterManager fFilterManager;
    private Combo fGroupCombo;
    private Text fFilterText;
    private String fFilterName;

    public NewFilterDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        GridLayout gridLayout = (GridLayout) container.getLayout();
        gridLayout.marginRight = 5;
        gridLayout.marginLeft = 5;

        // Empty label used as spacer
        new Label(container, SWT.NONE);

        Label fGroupName = new Label(container, SWT.NONE);
        fGroupName.setText(Messages.NewFilterDialog_fltrGrp);
        fGroupCombo = new Combo(container, SWT.BORDER);
        fGroupCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // Existing groups are offered as choices, but the combo is not read-only, so a new group
        // can be typed.
        fGroupCombo.setItems(fFilterManager.getFilterGroups().toArray(new String[0]));

        Label lblFiltername = new Label(container, SWT.NONE);
        lblFiltername.setText(Messages.NewFilterDialog_fltrName);

        fFilterText = new Text(container, SWT.BORDER);
        fFilterText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        // init runs before the modify listeners are attached, so filling in a preset name does not
        // trigger validation.
        init();

        fFilterText.addModifyListener(e -> validateInput());
        fGroupCombo.addModifyListener(e -> validateInput());
        fFilterText.setFocus();

        return container;
    }

    private void init() {
        setTitle(Messages.NewFilterDialog_crt_new_filter);
        setMessage(Messages.NewFilterDialog_topinst1 +
                System.lineSeparator() + Messages.NewFilterDialog_topInst2);
        if (fFilterName != null) {
            fGroupCombo.setText("");
            fFilterText.setText(fFilterName);
            // Only a name with exactly one separator is split into group and name; any other name
            // stays whole in the text field, with no group.
            String[] split = fFilterName.split(" / ");
            if (split.length == 2) {
                fGroupCombo.setText(split[0]);
                fFilterText.setText(split[1]);
            }
        }
    }

    @Override
    protected Control createContents(Composite pParent) {
        try {
            return super.createContents(pParent);
        }
        finally {
            // The OK button exists only once super.createContents has built the button bar, hence
            // the finally block; the button starts disabled unless a name was preset.
            if (fFilterName == null || fFilterName.isEmpty()) {
                Button okBtn = getButton(IDialogConstants.OK_ID);
                okBtn.setEnabled(false);
            }
        }
    }

    protected void validateInput() {
        makeFilterName();
        Button okBtn = getButton(IDialogConstants.OK_ID);
        // OK is disabled first and re-enabled only when both checks below pass.
        okBtn.setEnabled(false);
        if (fFilterName.isEmpty()) // no filter name...
            setErrorMessage(Messages.FilterDialog_enter_filternme);
        // Check for duplicate filter name...
        else if (fFilterManager.getFilter(fFilterName) != null)
            setErrorMessage(Messages.FilterDialog_fltr_exists);
        else {
            okBtn.setEnabled(true);
            setErrorMessage(null);
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // create OK and Cancel buttons
        createButton(parent, IDialogConstants.CANCEL_ID,
                IDialogConstants.CANCEL_LABEL,
                false);
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
                true);
    }

    @Override
    protected void okPressed() {
        // Rebuilding the name here makes getFilterName return what the fields hold at the moment
        // OK is pressed.
        makeFilterName();

        super.okPressed();
    }

    private void makeFilterName() {
        // A blank group yields just the trimmed name; group " Dev " with name " libs " gives "Dev
        // / libs".
        if (fGroupCombo.getText().trim().isEmpty()) {
            fFilterName = fFilterText.getText().trim();
        }
        else {
            fFilterName = fGroupCombo.getText().trim() + " / " + fFilterText.getText().trim();
        }
    }

    public NewFilterDialog setFilterName(String pFilterName) {
        this.fFilterName = pFilterName;

        return this;
    }

    public String getFilterName() {
        return fFilterName;
    }

    public NewFilterDialog setFilterManager(FilterManager pFilterManager) {
        this.fFilterManager = pFilterManager;

        return this;
    }

}
