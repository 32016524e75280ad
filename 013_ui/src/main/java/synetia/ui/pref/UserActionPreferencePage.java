/*
 * Shows the store's user actions in a sorted list beside Add, Edit and Remove buttons, and writes
 * the list back when saved. The constructor loads the list once from the store. Each button
 * changes that in-memory list and then refreshes the viewer, which displays the same list object.
 * A selection listener enables Edit and Remove only while something is selected. save passes the
 * whole list to the store and turns any exception into an error notification, so this page sends
 * nothing to the store before save runs.
 */
package synetia.ui.pref;

import java.util.List;

import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.ui.pref.api.PreferencePage;
import synetia.ui.useraction.IUserActionStore;
import synetia.ui.useraction.UserAction;
import synetia.ui.useraction.UserActionDialog;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Preference page to manage user actions.
 */
class UserActionPreferencePage extends PreferencePage {

    private final String title = Messages.ui_pref_useraction_name;

    private IUserActionStore userActionStore;
    private ListViewer viewer;
    /**
     * The list the viewer shows and the buttons change; it is the object returned by the store's
     * list(), and this class makes no copy of it.
     */
    private List<UserAction> userActions;
    private Button remove;
    private Button edit;

    public UserActionPreferencePage(Composite parent, IUserActionStore userActionStore) {
        super(parent, SWT.NONE);
        this.userActionStore = userActionStore;
        setLayout(new FillLayout());
        // Loaded before init because init passes this list to the viewer as input; a null store
        // fails here with a NullPointerException.
        this.userActions = userActionStore.list();
        init(this);
    }

    private void init(Composite parent) {
        FormToolkit toolkit = new FormToolkit(parent.getDisplay());
        Form form = toolkit.createForm(parent);
        FormLayout layout = new FormLayout();
        layout.marginHeight = 20;
        layout.marginWidth = 25;
        form.getBody().setLayout(layout);
        form.setText(title);
        FormData layoutData = new FormData();
        layoutData.top = new FormAttachment(0);
        layoutData.left = new FormAttachment(0);
        // The list spans the left three quarters of the body, from 0% to 75% of its width, at full
        // height.
        layoutData.right = new FormAttachment(75);
        layoutData.bottom = new FormAttachment(100);

        this.viewer = new ListViewer(form.getBody(), SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
        viewer.setLabelProvider(new LabelProvider());
        viewer.setContentProvider(new ArrayContentProvider());
        viewer.getControl().setData(FormToolkit.KEY_DRAW_BORDER, FormToolkit.TEXT_BORDER);
        viewer.getControl().setLayoutData(layoutData);
        // ViewerSorter orders entries by their label, and LabelProvider labels each element with
        // toString, so the displayed order comes from UserAction.toString.
        viewer.setSorter(new ViewerSorter());
        viewer.setInput(this.userActions);

        // Edit and Remove are assigned later, in fillButtonSection; this listener reads those
        // fields only when the selection changes, after construction has finished.
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                if (event.getSelection().isEmpty()) {
                    edit.setEnabled(false);
                    remove.setEnabled(false);
                } else {
                    edit.setEnabled(true);
                    remove.setEnabled(true);
                }
            }
        });

        layoutData = new FormData();
        layoutData.top = new FormAttachment(0);
        // Places the button column 15 pixels to the right of the list control and stretches it to
        // the right edge.
        layoutData.left = new FormAttachment(viewer.getList(), 15);
        layoutData.right = new FormAttachment(100);
        layoutData.bottom = new FormAttachment(100);
        Composite buttonSection = toolkit.createComposite(form.getBody());
        buttonSection.setLayout(new FormLayout());
        buttonSection.setLayoutData(layoutData);
        fillButtonSection(buttonSection, toolkit);
    }

    private void fillButtonSection(Composite detailSection, FormToolkit toolkit) {

        FormData layoutData = new FormData();
        layoutData.left = new FormAttachment(0);
        layoutData.right = new FormAttachment(100);
        Button add = toolkit.createButton(detailSection, Messages.common_add, SWT.PUSH);
        add.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                UserAction userAction = new UserAction();
                // The dialog gets the whole list as well as the new action. This code adds the
                // action to the list only when the dialog returns OK.
                UserActionDialog dialog = new UserActionDialog(getShell(), userAction, userActions);
                dialog.setBlockOnOpen(true);
                if (dialog.open() == Window.OK) {
                    userActions.add(userAction);
                    viewer.refresh();
                }
            }
        });
        add.setLayoutData(layoutData);

        layoutData = new FormData();
        layoutData.top = new FormAttachment(add, 5);
        layoutData.left = new FormAttachment(0);
        layoutData.right = new FormAttachment(100);
        edit = toolkit.createButton(detailSection, Messages.common_edit, SWT.PUSH);
        edit.setEnabled(false);
        edit.setLayoutData(layoutData);
        edit.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
                if (selection != null && !selection.isEmpty()) {
                    UserAction userAction = (UserAction) selection.getFirstElement();
                    // The selected object itself is passed, not a copy, and the list keeps holding
                    // that object. On OK the viewer is only refreshed, to show whatever the dialog
                    // changed.
                    UserActionDialog dialog = new UserActionDialog(getShell(), userAction, userActions);
                    dialog.setBlockOnOpen(true);
                    if (dialog.open() == Window.OK) {
                        viewer.refresh();
                    }
                }
            }
        });

        layoutData = new FormData();
        layoutData.top = new FormAttachment(edit, 5);
        layoutData.left = new FormAttachment(0);
        layoutData.right = new FormAttachment(100);
        remove = toolkit.createButton(detailSection, Messages.common_remove, SWT.PUSH);
        remove.setEnabled(false);
        remove.setLayoutData(layoutData);
        remove.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
                if (selection != null && !selection.isEmpty()) {
                    @SuppressWarnings("unchecked")
                    List<UserAction> selectedUserActions = selection.toList();
                    // List.removeAll drops every element equal to any selected one by equals, so a
                    // duplicate equal to a selected entry is removed too.
                    userActions.removeAll(selectedUserActions);
                    viewer.refresh();
                }
            }
        });
    }

    @Override
    public boolean isValid() {
        // No check is made on the list; the page reports valid in every state.
        return true;
    }

    @Override
    public void save(IEclipsePreferences preferences) {
        try {
            userActionStore.save(userActions);
        } catch (Exception e) {
            Notifier.error(Messages.ui_pref_useraction_error_title,
                    String.format(Messages.ui_pref_useraction_error, e.getMessage()));
        }
    }
}
