/*
 * A single wizard page that collects the connection, library, source file, member name, attribute
 * and description for a new source member. The connection names are captured once in the
 * constructor from the connections that are connected at that time. The combos cascade: choosing a
 * connection refills the libraries, and choosing a library refills the source files, each time
 * selecting the first entry. The attribute list and default attribute are kept as preferences for
 * the connection passed to the constructor, not the one picked in the combo. When no list is
 * stored, a built-in list is used. The wizard reads the field values through the getters and calls
 * storeValuesInPreferences after a successful create.
 */
package synetia.ui.explorer.wizard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.connection.api.IConnectionManager;
import synetia.i18n.Messages;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SourceMemberWizardPage extends WizardPage {

    /**
     * Preference key whose value is the attribute list, stored as a bracketed, comma-separated
     * string without spaces.
     */
    private static final String NEW_MEMBER_ATTRIBUTES = "NEW_MEMBER_ATTRIBUTES";
    private static final String NEW_MEMBER_DEFAULT_ATTRIBUTE = "NEW_MEMBER_DEFAULT_ATTRIBUTE";

    private Text txtMemberName = null;

    private Combo cmbLibraryName = null;

    private Combo cmbConnection = null;

    private Text txtDescription = null;

    private Combo cmbAttribute = null;

    private Combo cmbSourceFile = null;

    private IWorkspaceStore workspaceStore;

    private IConnectionManager connectionManager;

    /**
     * Fixed at construction, so a connection that connects later is not offered until a new page
     * is built.
     */
    private String[] connectionNames;

    private IConnection connection;

    private IRemoteObject library;

    /**
     * The source file to preselect. It is applied only when connection and library are also set.
     */
    private IRemoteObject file;

    public SourceMemberWizardPage(IWorkspaceStore workspaceStore, IConnectionManager connectionManager, IConnection connection,
        IRemoteObject library, IRemoteObject file) {
        super(Messages.ui_wizard_member_title);

        this.workspaceStore = workspaceStore;
        this.connectionManager = connectionManager;
        this.connection = connection;
        this.library = library;
        this.file = file;

        setTitle(Messages.ui_wizard_member_title);
        setDescription(Messages.ui_wizard_member_desc);

        List<String> names = new LinkedList<>();
        for (IConnection conn : connectionManager.list()) {
            if (conn.isConnected()) {
                names.add(conn.getName());
            }
        }
        connectionNames = names.toArray(new String[names.size()]);
    }

    @Override
    public void createControl(Composite parent) {

        Composite controls = new Composite(parent, SWT.NONE);
        controls.setLayout(new GridLayout(3, false));

        // Connection
        Label lblConnection = new Label(controls, SWT.NONE);
        lblConnection.setText(Messages.ui_wizard_member_conn);

        // Read-only, so its text is either one of the connected names or empty.
        cmbConnection = new Combo(controls, SWT.READ_ONLY);
        cmbConnection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        cmbConnection.setItems(connectionNames);
        cmbConnection.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Resolves the chosen name and refills the library and source file combos for it.
                IConnection connection = connectionManager.get(cmbConnection.getText());
                updateSelection(connection);
            }
        });

        // Pad label
        new Label(controls, SWT.NONE);
        new Label(controls, SWT.NONE);
        new Label(controls, SWT.NONE);

        // Library
        Label lblLibraryName = new Label(controls, SWT.NONE);
        lblLibraryName.setText(Messages.ui_wizard_member_lib);
        cmbLibraryName = new Combo(controls, SWT.READ_ONLY);
        // Spans the two remaining grid columns. The attribute row instead splits them between the
        // combo and the reset button.
        cmbLibraryName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
        cmbLibraryName.pack();
        cmbLibraryName.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateSourceFiles(cmbLibraryName.getText());
            }
        });

        // Source file
        Label lblSourceFileName = new Label(controls, SWT.NONE);
        lblSourceFileName.setText(Messages.ui_wizard_member_file);
        cmbSourceFile = new Combo(controls, SWT.READ_ONLY);
        cmbSourceFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));

        // Member
        Label lblMemberName = new Label(controls, SWT.NONE);
        lblMemberName.setText(Messages.ui_wizard_member_name);
        txtMemberName = new Text(controls, SWT.BORDER);
        txtMemberName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
        txtMemberName.setTextLimit(10);

        // Member Attribute
        Label lblAttribute = new Label(controls, SWT.NONE);
        lblAttribute.setText(Messages.ui_wizard_member_att);
        lblAttribute.pack();
        // DROP_DOWN makes the combo editable, so the user can type an attribute that is not
        // listed. storeValuesInPreferences then adds it to the stored list.
        cmbAttribute = new Combo(controls, SWT.DROP_DOWN);
        cmbAttribute.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        cmbAttribute.setItems(getMemberAttributes());
        cmbAttribute.setText(getDefaultMemberAttribute());
        Button attrReset = new Button(controls, SWT.NONE);
        attrReset.setToolTipText(Messages.ui_wizard_resetAttributesTip);
        attrReset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        attrReset.setText(Messages.ui_wizard_reset);
        // Resets only the list of items. The current text and the stored default attribute are
        // left unchanged.
        attrReset.addListener(SWT.Selection, e -> resetAttributes());

        // Member description
        Label lblDescription = new Label(controls, SWT.NONE);
        lblDescription.setText(Messages.ui_wizard_member_description);
        lblDescription.pack();
        txtDescription = new Text(controls, SWT.BORDER);
        txtDescription.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
        txtDescription.setTextLimit(50);

        // The control is set before preselection so that the cascade below works on finished
        // widgets.
        setControl(controls);

        // Preselection applies only to a connection that is still connected. indexOf returns -1
        // for a name that is not present, and SWT ignores select(-1), so the first entry chosen by
        // the cascade stays selected.
        if (connection != null && connection.isConnected()) {
            cmbConnection.select(cmbConnection.indexOf(connection.getName()));
            updateSelection(connection);
            if (library != null) {
                cmbLibraryName.select(cmbLibraryName.indexOf(library.getName()));
                updateSourceFiles(cmbLibraryName.getText());
                if (file != null) {
                    cmbSourceFile.select(cmbSourceFile.indexOf(file.getName()));
                    // Focus moves to the member name only when all three parents were preselected,
                    // since that field is the next one to fill in.
                    txtMemberName.setFocus();
                }
            }
        }
    }

    private void resetAttributes() {
        // Writes null for the list key. If getPreference then returns null, getMemberAttributes
        // falls back to the built-in list.
        connectionManager.setPreference(connection, NEW_MEMBER_ATTRIBUTES, null);
        cmbAttribute.setItems(getMemberAttributes());
    }

    private String getDefaultMemberAttribute() {
        // Falls back to "RPGLE" when no default has been stored.
        return connectionManager.getPreference(connection, NEW_MEMBER_DEFAULT_ATTRIBUTE, "RPGLE");
    }

    private void setDefaultMemberAttribute(String attribute) {
        connectionManager.setPreference(connection, NEW_MEMBER_DEFAULT_ATTRIBUTE, attribute);
    }

    /**
     * Parses the stored string by dropping its first and last characters and splitting on commas,
     * so "[CL,RPGLE]" becomes {"CL", "RPGLE"}. The built-in list is returned only while nothing is
     * stored.
     */
    private String[] getMemberAttributes() {
        String result = connectionManager.getPreference(connection, NEW_MEMBER_ATTRIBUTES, null);
        if (result == null) {
            // we've never set them in preference so use some defaults
            return new String[] {"BND", "C", "CBL", "CBLLE", "CBL38", "CL", "CLLE", "CLP", "CLP38", "CMD", "CMD38", "DDL", "DSPF",
                "DSPF38", "H", "LF", "LF38", "MENU", "MNUCMD", "MNUDDS", "MSGF", "OCL36", "PF", "PFSQL", "PF38", "PNLGRP",
                "PRTF", "PRTF38", "REXX", "RPG", "RPGLE", "RPG36", "RPG38", "SQL", "SQLCBL", "SQLCBLLE", "SQLRPG", "SQLRPGLE",
                "TXT", "XML"};
        }

        // preference of list, so remove formatting
        return result.substring(1, result.length() - 1).split(",");
    }

    /**
     * The first add copies the current list, including the built-in defaults, so from then on the
     * stored list replaces them. For example, adding "sqlx" to {"CL","RPGLE"} checks for "SQLX",
     * appends it, sorts and stores "[CL,RPGLE,SQLX]". The spaces that Arrays.toString puts after
     * each comma are removed so the split in getMemberAttributes yields bare names.
     */
    private void addMemberAttribute(String newAttribute) {
        // current list
        List<String> attrs = new ArrayList<>(Arrays.asList(getMemberAttributes()));

        // has it been added already?
        if (attrs.contains(newAttribute.toUpperCase())) {
            return;
        } else {
            attrs.add(newAttribute.toUpperCase());
            Collections.sort(attrs);
            String[] attrsArray = attrs.toArray(new String[0]);
            connectionManager.setPreference(connection, NEW_MEMBER_ATTRIBUTES,
                Arrays.toString(attrsArray).replace(" ", "").replace(" ", ""));
        }
    }

    /**
     * The connection is read from the combo, not from the constructor field. Only objects of type
     * file with the sourcefile attribute are listed, sorted by name. When none match, the combo
     * stays empty and the wizard then reports a missing source file.
     */
    private void updateSourceFiles(String libraryName) {
        IConnection connection = connectionManager.get(cmbConnection.getText());
        IRemoteObject library = workspaceStore.getLibrary(connection, libraryName);
        List<IRemoteObject> objects = workspaceStore.getObjects(library);
        List<String> sourceFileNames = new LinkedList<String>();
        for (IRemoteObject object : objects) {
            if (object.getType() == IRemoteObject.Type.file && object.getAttribute() == IRemoteObject.Attribute.sourcefile) {
                sourceFileNames.add(object.getName());
            }
        }
        Collections.sort(sourceFileNames);
        cmbSourceFile.removeAll();
        cmbSourceFile.setItems(sourceFileNames.toArray(new String[sourceFileNames.size()]));
        if (cmbSourceFile.getItemCount() > 0)
            cmbSourceFile.select(0);
    }

    /**
     * A null library list clears both dependent combos. Otherwise library names appear in the
     * store's order, and the first one is selected and cascaded into the source files.
     */
    private void updateSelection(IConnection connection) {
        List<IRemoteObject> libraries = workspaceStore.getLibraries(connection);
        if (libraries != null) {
            String[] libraryNames = new String[libraries.size()];
            for (int i = 0; i < libraries.size(); i++) {
                libraryNames[i] = libraries.get(i).getName();
            }
            cmbLibraryName.setItems(libraryNames);
            cmbLibraryName.select(0);
            updateSourceFiles(cmbLibraryName.getText());
        } else {
            cmbLibraryName.removeAll();
            cmbSourceFile.removeAll();
        }
    }

    public String getConnectionName() {
        return cmbConnection.getText();
    }

    public String getLibraryName() {
        return cmbLibraryName.getText();
    }

    public String getSourceFileName() {
        return cmbSourceFile.getText();
    }

    public String getDescriptionText() {
        return txtDescription.getText();
    }

    public String getAttribute() {
        return cmbAttribute.getText();
    }

    /**
     * Uppercased here, so the wizard uses the uppercase name both for remote creation and for the
     * local file path.
     */
    public String getMemberName() {
        return txtMemberName.getText().toUpperCase();
    }

    /**
     * Method stores the newly used attribute into the preference store
     */
    public void storeValuesInPreferences() {
        // The default is saved before the attribute is added to the stored list. Both use the raw
        // combo text, which addMemberAttribute uppercases but the default does not.
        setDefaultMemberAttribute(getAttribute());
        addMemberAttribute(getAttribute());
    }
}
