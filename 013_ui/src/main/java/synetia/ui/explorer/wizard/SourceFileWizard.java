package synetia.ui.explorer.wizard;

import jakarta.inject.Inject;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.QSYSObject;
import synetia.connection.api.IConnectionManager;
import synetia.connection.api.IConnectionUtilities;
import synetia.i18n.Messages;
import synetia.ui.api.WorkspaceUtil;

import org.eclipse.core.resources.IResource;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.Wizard;

/**
 * Wizard for creating source file on the host
 *
 */
public class SourceFileWizard extends Wizard implements IWizard{

    @Inject private IWorkspaceStore workspaceStore;
    @Inject private IConnectionManager connectionManager;
    @Inject private IConnectionUtilities connUtil;
    @Inject private IEventBroker eventBroker;

    private ESelectionService selectionService;
    private SourceFileWizardPage wizPage;

    private IRemoteObject selectedLibrary  = null;
    private IConnection selectedConnection = null;

    public SourceFileWizard()
    {
        setWindowTitle(Messages.ui_wizard_srcf_title);
        setDefaultPageImageDescriptor( ImageDescriptor.createFromURL( getClass().getResource("/icons/wizard.png") ) );
    }

    /**
     * Derives the preselection from the first selected element. A connection sets only the
     * connection. A remote object sets its library (itself, or the containing library) and that
     * library's connection. With no library found, the connection stays unset.
     */
    private void updateSelection(){
     // set the selected connection if an QSYSLibrary or Connection is the selected treeviewer elment
        Object selection = getSelectionService().getSelection();
        if (selection != null && selection instanceof IStructuredSelection){
            IStructuredSelection ss = (IStructuredSelection)selection;
            Object element = ss.getFirstElement();

            if (element instanceof IConnection){
                selectedConnection = (IConnection)element;
            } else if (element instanceof IRemoteObject) {
                IRemoteObject remoteObject = ((IRemoteObject) element);
                if (remoteObject.getType() == IRemoteObject.Type.library){
                    selectedLibrary = remoteObject;
                } else {
                    //look up the library containing the selected object
                    selectedLibrary = workspaceStore.getLibrary(remoteObject);
                }



                //The selection is either a library or a in a library, then get connection of the library.
                if (selectedLibrary != null){
                    selectedConnection = selectedLibrary.getConnection();
                }
            }
        }
    }

    public void addPages()
    {
        // Pages are built from the selection fields, so setSelectionService must be called before
        // the wizard's pages are created.
        addPage (wizPage = new SourceFileWizardPage(workspaceStore, connectionManager, selectedConnection, selectedLibrary));
    }

    public boolean performFinish()
    {
        // Checks run in order and report only the first missing field. Returning false keeps the
        // wizard open with the error on the page.
        boolean retVal = true; // default return value

        //perform checks if a valid value is set up for all input fields.
        if (wizPage.getConnectionName().length() == 0)
        {
            retVal = false;
            wizPage.setErrorMessage (Messages.ui_wizard_srcf_noconn);
        }

        else if (wizPage.getLibraryName().length() == 0)
        {
            retVal = false;
            wizPage.setErrorMessage (Messages.ui_wizard_srcf_nolib);
        }

        else if (wizPage.getSourceFileName().trim().length() == 0)
        {
            retVal = false;
            wizPage.setErrorMessage (Messages.ui_wizard_srcf_noname);
        }

        if (retVal)
        {
            // The connection is looked up again by name because the combo holds only names.
            IConnection conn = connectionManager.get(wizPage.getConnectionName());
            if (conn == null)
            {
                retVal = false;
                wizPage.setErrorMessage (Messages.ui_wizard_srcf_invalidconn);
            }
            else
            {
                //retrieve the information from the wizard form and create the source file
                    try{
                        // The name arrives uppercased from the page; the length is the parsed
                        // field value, or 112 if it cannot be parsed.
                        connUtil.createSourceFile(conn, wizPage.getSourceFileName(), wizPage.getDescriptionText(), wizPage.getLibraryName(), wizPage.getSourceLength());
                        // The store and the event are updated only after the host created the
                        // file.
                        IRemoteObject library = workspaceStore.getLibrary(conn, wizPage.getLibraryName());
                        //map the source file to an resource in the eclipse workspace.
                        IResource fileResource = WorkspaceUtil.buildObjectResource(library, wizPage.getSourceFileName(), IRemoteObject.Type.file);
                        IRemoteObject object = QSYSObject
                                .create(library.getConnection(), fileResource, IRemoteObject.Type.file, "*FILE", IRemoteObject.Attribute.sourcefile, "PF");
                        //add the source file to the workspace store.
                        workspaceStore.add(object);
                        eventBroker.post("synetia/object/created", object);
                    } catch(Exception e){
                        // Any failure shows its message on the page and keeps the wizard open. A
                        // failure after createSourceFile leaves the file on the host.
                        retVal = false;
                        wizPage.setErrorMessage(e.getMessage());
                        return retVal;
                    }
            }
        }
        return retVal;
    }

    /**
     * @return the selectionService
     */
    public ESelectionService getSelectionService() {
        return selectionService;
    }


    /**
     * @param selectionService the selectionService to set
     */
    public void setSelectionService(ESelectionService selectionService) {
        this.selectionService = selectionService;
        // Setting the service immediately derives the preselected connection and library.
        updateSelection();
    }

}
