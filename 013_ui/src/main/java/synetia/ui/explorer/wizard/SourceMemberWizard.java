/*
 * Creates a new source member on a remote connection and then registers it in the local workspace.
 * The injected postConstruct reads the current selection to prefill the connection, library and
 * source file, and addPages hands those values to the single SourceMemberWizardPage. performFinish
 * checks the page's four required fields and resolves the connection by name. It then creates the
 * member remotely, and loadMember caches it, fetches its properties and posts a creation event.
 * Any failure is shown on the page, and getSourceMember exposes the created member afterwards.
 */
package synetia.ui.explorer.wizard;

import com.ibm.as400.access.QSYSObjectPathName;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.SourceMember;
import synetia.connection.api.IConnectionManager;
import synetia.connection.api.IConnectionUtilities;
import synetia.i18n.Messages;
import synetia.services.api.IObjectPropertiesStore;
import synetia.ui.api.WorkspaceUtil;

import org.eclipse.core.resources.IFile;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;

public class SourceMemberWizard extends Wizard {

    @Inject
    private IWorkspaceStore workspaceStore;

    @Inject
    private IConnectionManager connectionManager;

    @Inject
    private IConnectionUtilities connUtil;

    @Inject
    private IEventBroker eventBroker;

    @Inject
    private IObjectPropertiesStore propertiesStore;

    private SourceMemberWizardPage wizPage;

    /**
     * Set only by updateSelection, and may stay null when the selection does not point at a source
     * file or a member inside one.
     */
    private IRemoteObject selectedFile = null;

    private IRemoteObject selectedLibrary = null;

    private IConnection selectedConnection = null;

    private SourceMember member;

    public SourceMemberWizard() {
        setWindowTitle(Messages.ui_wizard_member_title);
        setDefaultPageImageDescriptor(ImageDescriptor.createFromURL(getClass().getResource("/icons/wizard.png")));
    }

    /**
     * Must run before addPages, because the page is built from whatever the three selection fields
     * hold at that moment.
     */
    @PostConstruct
    public void postConstruct(ESelectionService selectionService) {
        updateSelection(selectionService);
    }

    /**
     * Only the first selected element is used. A connection sets only the connection. A library
     * sets the library. Any other remote object has its library looked up in the workspace store,
     * and sets the file if it is itself a source file or is a SourceMember. The connection is then
     * taken from the library whenever one was found.
     */
    private void updateSelection(ESelectionService selectionService) {

        Object selection = selectionService.getSelection();
        if (selection != null && selection instanceof IStructuredSelection) {
            Object element = ((IStructuredSelection)selection).getFirstElement();
            if (element instanceof IConnection) {
                selectedConnection = (IConnection)element;
            } else if (element instanceof IRemoteObject) {
                IRemoteObject remoteObject = (IRemoteObject)element;
                if (remoteObject.getType() == IRemoteObject.Type.library) {
                    selectedLibrary = remoteObject;
                } else {
                    selectedLibrary = workspaceStore.getLibrary(remoteObject);
                    if (remoteObject.getType() == IRemoteObject.Type.file
                        && remoteObject.getAttribute() == IRemoteObject.Attribute.sourcefile) {
                        selectedFile = remoteObject;
                    } else if (remoteObject instanceof SourceMember) {
                        selectedFile = workspaceStore.getSourceFile(remoteObject.getConnection(), (SourceMember)remoteObject);
                    }
                }
                if (selectedLibrary != null) {
                    selectedConnection = selectedLibrary.getConnection();
                }
            }
        }
    }

    @Override
    public void addPages() {
        addPage(wizPage = new SourceMemberWizardPage(workspaceStore, connectionManager, selectedConnection, selectedLibrary,
            selectedFile));
    }

    /**
     * Returning false keeps the wizard open with the error message shown. The blank checks run in
     * a fixed order, so only the first missing field is reported.
     */
    @Override
    public boolean performFinish() {

        boolean retVal = true;

        // Trimming is used only for this check; the untrimmed texts are passed on to creation and
        // registration.
        if (wizPage.getConnectionName().trim().length() == 0) {
            retVal = false;
            wizPage.setErrorMessage(Messages.ui_wizard_member_noconn);
        } else if (wizPage.getLibraryName().trim().length() == 0) {
            retVal = false;
            wizPage.setErrorMessage(Messages.ui_wizard_member_nolib);
        } else if (wizPage.getSourceFileName().trim().length() == 0) {
            retVal = false;
            wizPage.setErrorMessage(Messages.ui_wizard_member_nofile);
        } else if (wizPage.getMemberName().trim().length() == 0) {
            retVal = false;
            wizPage.setErrorMessage(Messages.ui_wizard_member_nomember);
        }

        if (retVal) {
            // The page holds only the connection name, so it is resolved again here, and a name
            // that no longer matches a connection is rejected.
            IConnection connection = connectionManager.get(wizPage.getConnectionName());
            if (connection == null) {
                retVal = false;
                wizPage.setErrorMessage(Messages.ui_wizard_member_novalidconn);
            } else {
                try {
                    // create source member
                    connUtil.createSourceMember(connection, wizPage.getLibraryName(), wizPage.getSourceFileName(),
                        wizPage.getMemberName(), wizPage.getAttribute().toUpperCase(), wizPage.getDescriptionText());

                    // register the new member in the workspace
                    QSYSObjectPathName path = new QSYSObjectPathName(wizPage.getLibraryName(), wizPage.getSourceFileName(),
                        "FILE");
                    // The path built from library, file and "FILE" names the parent source file
                    // object and serves as the workspace store key. Preferences are saved only
                    // after both creation and registration succeeded.
                    loadMember(connection, path);
                    wizPage.storeValuesInPreferences();
                } catch (Exception e) {
                    retVal = false;
                    wizPage.setErrorMessage(e.getMessage());
                }
            }
        }

        return retVal;
    }

    /**
     * Looks up the cached source file under the connection and builds the member's local workspace
     * file beneath it. The source type is set to the same uppercased attribute that was sent to
     * the server.
     */
    private void loadMember(IConnection connection, QSYSObjectPathName path) {
        IRemoteObject sourceFile = workspaceStore.get(connection, path.getPath());
        IFile file = WorkspaceUtil.buildMemberFile(sourceFile, wizPage.getMemberName());
        member = new SourceMember(connection, file, null);
        member.setSourceType(wizPage.getAttribute().toUpperCase());

        // cache remote object
        workspaceStore.add(member);
        // Properties are fetched only after the member is in the workspace store.
        propertiesStore.fetch(member);

        // notify others
        Map<String, Object> eventData = new HashMap<>();
        eventData.put(IEventBroker.DATA, member);
        eventData.put("file", sourceFile);
        // The event carries the member under IEventBroker.DATA and its parent source file under
        // "file". post delivers it asynchronously.
        eventBroker.post("synetia/member/created", eventData);
    }

    /**
     * Null until performFinish has reached loadMember.
     */
    public SourceMember getSourceMember() {
        return member;
    }
}
