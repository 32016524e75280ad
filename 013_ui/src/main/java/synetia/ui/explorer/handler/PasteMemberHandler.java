/*
 * Pastes source members held in a CopySelection into the file chosen in the explorer, all on one
 * connection. paste resolves the connection by the selection's name and checks that the chosen
 * node belongs to it. If a member was chosen, it moves up to that member's source file, then loads
 * the file's members so that clashes can be seen. Each copied path is checked against the
 * workspace store. On a clash the user picks rename, overwrite or skip, the host copy is made
 * through IConnectionUtilities, and notifyOthers records the new member in the store and posts a
 * creation event. A failure on one entry is reported and the loop goes on with the next.
 */
package synetia.ui.explorer.handler;

import com.ibm.as400.access.QSYSObjectPathName;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.SourceMember;
import synetia.common.validator.ObjectNameValidator;
import synetia.connection.api.IConnectionManager;
import synetia.connection.api.IConnectionUtilities;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.ui.api.ConnectionRule;
import synetia.ui.api.WorkspaceUtil;
import synetia.ui.explorer.CopySelection;
import synetia.ui.util.MemberLoader;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.log.LogService;

/**
 * Handler that pastes copied members into a source file
 *
 */
public class PasteMemberHandler {

    /**
     * Title for the error notices about a foreign connection and about a missing destination.
     */
    private final String ERROR_TITLE = Messages.ui_handler_paste_mbr_title;

    /*
     * Services
     */
    @Inject
    private IEventBroker eventBroker;

    @Inject
    private LogService logger;

    /**
     * Context in which MemberLoader is built, so its own injected fields are filled.
     */
    @Inject
    private IEclipseContext context;

    @Inject
    private IConnectionManager connectionManager;

    @Inject
    private IWorkspaceStore workspaceStore;

    /**
     * Runs the host-side member delete for overwrite and the member copy itself.
     */
    @Inject
    private IConnectionUtilities connUtilFacade;

    /**
     * Handler method that pastes members
     * 
     * @param shell
     * @param selectionService
     * @param copySelection
     */
    public void paste(Shell shell, ESelectionService selectionService, CopySelection copySelection) {

        /*
         * Retrieve the working connection
         */
        IConnection connection = connectionManager.get(copySelection.getConnectionName());

        // Without a non-empty selection there is no target, and the else branch reports that
        // instead of copying.
        Object selection = selectionService.getSelection();
        if (selection != null && !((ISelection) selection).isEmpty()) {
            IStructuredSelection ss = (IStructuredSelection) selection;
            // Only the first selected element serves as the destination; any further selected
            // nodes are ignored.
            Object element = ss.getFirstElement();

            /*
             * Paste into physical file member
             */
            IRemoteObject destination = (IRemoteObject) element;

            /*
             * Ensure the remote object is of the correct connection type
             */
            if (!destination.getConnection().getName().equals(connection.getName())) {
                Notifier.error(ERROR_TITLE, Messages.ui_handler_paste_mbr_copynotsupported);
                return;
            }

            /*
             * If a member was selected, paste into its source file
             */
            if (destination.getAttribute() != IRemoteObject.Attribute.sourcefile && destination instanceof SourceMember) {
                // A member node is swapped for its source file from the store, so pasting onto
                // member ABC of QRPGLESRC targets QRPGLESRC itself.
                destination = workspaceStore.getSourceFile(connection, (SourceMember) destination);
            }

            /*
             * If children not loaded, then load them
             */
            if (!destination.areChildrenLoaded()) {
                // The loader's run is called directly rather than scheduled, so the file's members
                // are in the store before the conflict lookups below; the ConnectionRule names the
                // connection in use.
                MemberLoader loader = ContextInjectionFactory.make(MemberLoader.class, context);
                loader.setFile(destination);
                loader.setSourceId(0L);
                loader.setRule(new ConnectionRule(connection.getName()));
                loader.run(new NullProgressMonitor());
            }

            // Built once from the destination path and reused: each pass sets its member name and
            // MBR type, so copying /QSYS.LIB/SRC.LIB/QRPGLESRC.FILE/ABC.MBR into
            // /QSYS.LIB/DEST.LIB/QCLSRC.FILE looks up /QSYS.LIB/DEST.LIB/QCLSRC.FILE/ABC.MBR.
            QSYSObjectPathName workPath = new QSYSObjectPathName(destination.getPath());

            /*
             * Perform the copy operation based upon the copy selection
             */
            for (String ifsPath : copySelection.getValues()) {
                try {
                    QSYSObjectPathName name = new QSYSObjectPathName(ifsPath);
                    // Starts as the copied member's own name and changes only when the user
                    // accepts a new name.
                    String destMemberName = name.getMemberName();

                    workPath.setMemberName(name.getMemberName());
                    workPath.setObjectType("MBR");

                    // A non-null result means a member of that name already exists in the
                    // destination file.
                    IRemoteObject tmpMember = workspaceStore.get(connection, workPath.getPath());

                    /*
                     * If a member of same name exists, then pause and ask the user
                     * what to do.
                     */
                    if (tmpMember != null) {
                        MessageDialog dialog = new MessageDialog(shell, Messages.ui_handler_paste_mbr_conflict_title,
                                null,
                                String.format(Messages.ui_handler_paste_mbr_conflict_prompt, workPath.getMemberName()),
                                MessageDialog.QUESTION,
                                new String[] { Messages.common_rename, Messages.common_overwrite, Messages.common_skip },
                                0);

                        // Button indexes follow the label array: 0 rename, 1 overwrite, 2 skip,
                        // with rename as the default.
                        int retVal = dialog.open();

                        if (retVal == 0) {
                            // The validator is given the names already in the destination file;
                            // cancelling the name prompt skips this entry entirely.
                            List<IRemoteObject> objects = workspaceStore.getMembers(destination);
                            List<String> memberNames = convertToNames(objects);
                            InputDialog inputDialog = new InputDialog(shell,
                                    Messages.ui_handler_paste_mbr_conflict_title,
                                    String.format(Messages.ui_handler_paste_mbr_conflict_newname, workPath.getMemberName()),
                                    workPath.getMemberName(), new ObjectNameValidator(memberNames));

                            if (inputDialog.open() == Window.OK) {
                                destMemberName = inputDialog.getValue();
                            } else {
                                continue;
                            }
                        } else if (retVal == 2) {
                            continue;
                        } else if (retVal == 1) {
                            // Overwrite deletes the existing member first, then falls through to
                            // the normal copy below.
                            connUtilFacade.deleteSourceMember(connection, tmpMember.getPath());
                        }
                    }

                    // A fresh path is built so the chosen, possibly renamed, member name is the
                    // one used as the copy target.
                    QSYSObjectPathName destPath = new QSYSObjectPathName(destination.getPath());
                    destPath.setMemberName(destMemberName);
                    destPath.setObjectType("MBR");

                    connUtilFacade.copyMember(connection, ifsPath, destPath.getPath());
                    Notifier.info(Messages.ui_handler_paste_mbr_title,
                            String.format(Messages.ui_handler_paste_mbr_success, destMemberName, destPath.getObjectName()));
                    // The original member is read back by its source path so the new member gets
                    // the same source type.
                    SourceMember member = (SourceMember) workspaceStore.get(connection, ifsPath);
                    notifyOthers(connection, ifsPath, destination, destPath, member.getSourceType());
                } catch (Exception e) {
                    // Logging and notifying here keep one failed entry from stopping the remaining
                    // copies.
                    this.logger.log(LogService.LOG_ERROR, "Could not copy " + ifsPath + " into " + workPath.getPath() + ".", e);
                    Notifier.error(Messages.ui_handler_paste_mbr_title, String.format(Messages.ui_handler_paste_mbr_error, ifsPath, destination.getPath()));
                }
            }
        } else {
            Notifier.error(ERROR_TITLE, Messages.ui_handler_paste_mbr_nodest);
        }
    }

    /**
     * Adds the new member to the workspaceStore and posts a member created event
     * 
     * @param sourceIfsPath
     * @param destPath
     */
    private void notifyOthers(IConnection connection, String sourceIfsPath, IRemoteObject destFile, QSYSObjectPathName destPath,
            String sourceType) {

        // The new member is modelled from a workspace file built under the destination file, given
        // the copied source type, and added to the store before the event is posted, so listeners
        // can find it.
        IFile file = WorkspaceUtil.buildMemberFile(destFile, destPath.getMemberName());
        SourceMember member = new SourceMember(connection, file, null);
        member.setSourceType(sourceType);
        this.workspaceStore.add(member);
        // Get the original source member for comparison later
        IRemoteObject sourceMember = workspaceStore.get(connection, sourceIfsPath);

        // Send events
        Map<String, Object> map = new HashMap<>();
        // Listeners get the new member as DATA, the destination file under "file" and the original
        // member under "source.member"; post delivers the event asynchronously.
        map.put(IEventBroker.DATA, member);
        map.put("file", destFile);
        map.put("source.member", sourceMember);
        eventBroker.post("synetia/member/created", map);
    }

    /**
     * Converts a list of IRemoteObjects to a list of names
     * 
     * @param objects
     * @return List<String>
     */
    private List<String> convertToNames(List<IRemoteObject> objects) {
        // Names keep the order of the input list; an empty list gives an empty result.
        List<String> names = new ArrayList<String>();

        for (IRemoteObject object : objects) {
            names.add(object.getName());
        }

        return names;
    }
}
