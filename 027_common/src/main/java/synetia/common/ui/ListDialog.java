/*
 * The setters only store configuration in fields, which createDialogArea reads when the dialog
 * opens, so they must be called before open(). The table viewer is built in single-selection mode
 * from the stored input, providers and initial selection. okPressed, reached by the OK button or a
 * double click, copies the viewer's selection into result before the dialog closes.
 */
package synetia.common.ui;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog that lets the user pick one element of a list. {@link #getResult()} holds the picked
 * element after OK, and is null after Cancel. A double click picks and closes.
 */
public class ListDialog extends Dialog {

    private String title;
    private String message;
    private Object input;
    private IStructuredContentProvider contentProvider;
    private IBaseLabelProvider labelProvider;
    /**
     * Starts empty, and setInitialSelections turns null back into empty, so createDialogArea can
     * always build a StructuredSelection from it.
     */
    private Object[] initialSelections = new Object[0];
    /**
     * Stays null until okPressed runs; with SWT.SINGLE it then holds one element, or none if OK is
     * pressed with nothing selected.
     */
    private Object[] result;
    private TableViewer viewer;

    public ListDialog(Shell parent) {
        super(parent);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setInput(Object input) {
        this.input = input;
    }

    public void setContentProvider(IStructuredContentProvider contentProvider) {
        this.contentProvider = contentProvider;
    }

    public void setLabelProvider(IBaseLabelProvider labelProvider) {
        this.labelProvider = labelProvider;
    }

    public void setInitialSelections(Object[] selections) {
        this.initialSelections = selections == null ? new Object[0] : selections;
    }

    /** The selected elements after OK, null otherwise. */
    public Object[] getResult() {
        return result;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        if (title != null) {
            shell.setText(title);
        }
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        if (message != null) {
            new Label(area, SWT.WRAP).setText(message);
        }
        // Kept in a field because okPressed reads its selection.
        viewer = new TableViewer(area, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        viewer.setContentProvider(contentProvider);
        viewer.setLabelProvider(labelProvider);
        viewer.setInput(input);
        viewer.setSelection(new StructuredSelection(initialSelections), true);
        // Routed through okPressed so a double click fills result exactly as the OK button does.
        viewer.addDoubleClickListener(e -> okPressed());
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        // About 15 lines by 55 characters, converted with the dialog font.
        gd.heightHint = convertHeightInCharsToPixels(15);
        gd.widthHint = convertWidthInCharsToPixels(55);
        viewer.getTable().setLayoutData(gd);
        return area;
    }

    @Override
    protected void okPressed() {
        // Must come before super.okPressed, which closes the dialog and disposes the viewer.
        result = ((IStructuredSelection) viewer.getSelection()).toArray();
        super.okPressed();
    }
}
