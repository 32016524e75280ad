package synetia.ui.explorer.handler;

import com.ibm.as400.access.QSYSObjectPathName;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.beans.PropertyVetoException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.SourceMember;
import synetia.common.validator.ObjectPathValidator;
import synetia.connection.api.IConnectionUtilities;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.ui.api.WorkspaceUtil;
import synetia.ui.widgets.RemoteCheckingInputDialog;

import org.eclipse.core.resources.IFile;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.log.LogService;

/**
 * Handler to move members.
 * 
 */
public class MoveMemberHandler {

    @Inject
    private IEventBroker eventBroker;
    @Inject
    private LogService logger;
    @Inject
    private IConnectionUtilities connUtil;
    @Inject
    private IWorkspaceStore workspaceStore;

    @Execute
    public void execute(@Named("activeShell") Shell shell,
            @Named("org.eclipse.ui.selection") ITreeSelection selection) {

        if (selection == null || selection.isEmpty()) {
            return;
        }
        // Non-member items in the selection are ignored; with no members at all nothing happens.
        List<SourceMember> members = getSelectedMembers(selection);
        if (members.isEmpty()) {
            return;
        }
        // All members are assumed to share the first member's connection and library.
        final IConnection connection = members.get(0).getConnection();
        List<String> negativePathList = buildNegativePathList(members);
        String destination = null;

        String sourceFileLibrary = getSourceLibraryName(members.get(0));
        // Open the input dialog with remote name checking
        InputDialog dialog = new RemoteCheckingInputDialog(connection, this.connUtil, sourceFileLibrary, shell, Messages.ui_handler_movembr_title, Messages.ui_handler_movembr_prompt,
                negativePathList.get(0), new ObjectPathValidator(negativePathList));

        if (dialog.open() == InputDialog.OK) {
            destination = dialog.getValue();

            move(shell, members, connection, destination);
        }
    }

    /**
     * Move the given members to the given destination source file or library.
     * 
     * @param shell The shell
     * @param members The members
     * @param connection The current connection
     * @param destination Destination source file or library.
     */
    public void move(Shell shell, List<SourceMember> members, final IConnection connection, String destination) {

        // Each member is handled on its own, so a failure or a declined replace only affects that
        // member.
        for (SourceMember member : members) {
            try {
                QSYSObjectPathName destPath = buildDestinationMemberPath(member, destination);
                if (doesMemberInDestinationExist(member, destPath)) {
                    MessageDialog confirmDialog = new MessageDialog(shell, Messages.common_dialog_confirm, null, String.format(Messages.ui_handler_movembr_confirm_prompt, member.getName(),
                            destPath.getObjectName()), MessageDialog.QUESTION, new String[] { Messages.common_replace, Messages.common_cancel }, 0);
                    // Check confirm state
                    if (confirmDialog.open() != 0) {
                        continue;
                    }
                    // Otherwise delete the member before copying
                    this.connUtil.deleteSourceMember(connection, destPath.getPath());
                }

                // Move the member
                // First copy
                this.connUtil.copyMember(connection, member.getPath(), destPath.getPath());
                // Second delete the old source member
                this.connUtil.deleteSourceMember(connection, member.getPath());

                // Update the workspace store
                QSYSObjectPathName sourceFilePath = new QSYSObjectPathName(destPath.getLibraryName(), destPath.getObjectName(), "FILE");
                IRemoteObject sourceFile = this.workspaceStore.get(connection, sourceFilePath.getPath());
                IFile file = WorkspaceUtil.buildMemberFile(sourceFile, destPath.getMemberName());
                SourceMember newMember = new SourceMember(connection, file, null);
                newMember.setSourceType(member.getSourceType());
                // The old entry is removed before the new one is added so the store reflects the
                // move.
                this.workspaceStore.remove(member);
                this.workspaceStore.add(newMember);

                // Post event to inform other parts that a member has been
                // moved
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("old.member", member); // The old SourceMember object
                map.put("new.member", newMember); // The new SourceMember object
                map.put("new.member.path", destPath.getPath());
                // Also set the new place of the member. Maybe it's a library.
                map.put("dest.source.file.path", sourceFilePath.getPath());
                // The connection name of the member
                map.put("connection", connection.getName());
                // post delivers asynchronously, so listeners may run after this loop has
                // continued.
                this.eventBroker.post("synetia/member/moved", map);

                Notifier.info(Messages.ui_handler_movembr_title, String.format(Messages.ui_handler_movembr_success, member.getName(), destPath.getObjectName()));
            } catch (Exception ex) {
                this.logger.log(LogService.LOG_ERROR, "Could not move member " + member.getName() + " to " + destination + ".", ex);
                Notifier.error(Messages.ui_handler_movembr_title, String.format(Messages.ui_handler_movembr_error, member.getName(), destination));
            }
        }
    }

    /**
     * Get the source library of the given source member.
     * 
     * @param sourceMember The source member.
     * @return The source library of the given member.
     */
    private String getSourceLibraryName(SourceMember sourceMember) {
        QSYSObjectPathName path = new QSYSObjectPathName(sourceMember.getPath());
        return path.getLibraryName();
    }

    /**
     * Build the negative path list for the input dialog.
     * 
     * @param members List with members
     * 
     * @return The list.
     */
    private List<String> buildNegativePathList(List<SourceMember> members) {
        List<String> negativePathList = new LinkedList<String>();
        for (SourceMember member : members) {
            QSYSObjectPathName path = new QSYSObjectPathName(member.getPath());
            if (!negativePathList.contains(path.getObjectName())) {
                negativePathList.add(path.getObjectName());
            }
            String qsysPath = path.getLibraryName() + "/" + path.getObjectName();
            if (!negativePathList.contains(qsysPath)) {
                negativePathList.add(qsysPath);
            }
        }
        return negativePathList;
    }

    /**
     * Get all {@link SourceMember} elements in the current selection.
     * 
     * @param selection The current selection.
     * @return A list with all members.
     */
    private List<SourceMember> getSelectedMembers(ITreeSelection selection) {
        List<SourceMember> members = new LinkedList<SourceMember>();
        Iterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            if (next instanceof SourceMember) {
                members.add((SourceMember) next);
            }
        }
        return members;
    }

    /**
     * Check if the given member exists or not in the given destination path.
     * 
     * @param member The member
     * @param destPath The destination path
     * @return True if the member already exists.
     */
    private boolean doesMemberInDestinationExist(SourceMember member, QSYSObjectPathName destPath) {
        // Starts from the source member path so the member name is kept and only library and file
        // are swapped.
        QSYSObjectPathName destMemberPath = new QSYSObjectPathName(member.getPath());

        try {
            destMemberPath.setLibraryName(destPath.getLibraryName());
            destMemberPath.setObjectName(destPath.getObjectName());
        } catch (PropertyVetoException e) {
            throw new RuntimeException("Error during move member, checking member in destination source file.", e);
        }

        return connUtil.doesMemberExist(member.getConnection(), destMemberPath.getPath());
    }

    /**
     * Build the destination member path. Needed to split the destination library (if needed).
     * 
     * @param sourceMember The source member.
     * @param destination The path destination like library or source file.
     * @return The destination member path.
     */
    private QSYSObjectPathName buildDestinationMemberPath(SourceMember sourceMember, String destination) {
        // Build the destination member path
        QSYSObjectPathName memberPath = new QSYSObjectPathName(sourceMember.getPath());
        // "FILE" keeps the member's current library, while "LIB/FILE" changes both; any segments
        // after the second are ignored.
        String[] parts = destination.split("/");
        try {
            if (parts.length == 1) {
                memberPath.setObjectName(parts[0]);
            } else {
                memberPath.setLibraryName(parts[0]);
                memberPath.setObjectName(parts[1]);
            }
        } catch (PropertyVetoException e) {
            throw new RuntimeException("Error during move member, building destination member path.", e);
        }
        return memberPath;
    }
}
