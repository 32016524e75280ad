package synetia.ui.explorer.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import synetia.common.Commands;
import synetia.common.model.ContentType;
import synetia.common.model.IConnection;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.SourceMember;
import synetia.connection.api.IConnectionManager;
import synetia.services.api.IContentTypeRegistry;
import synetia.services.api.ILastUsedEditorService;
import synetia.ui.api.WorkspaceUtil;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.osgi.service.log.LogService;

/**
 * Handler that handles opening a member in a proper editor.
 *
 */
public class ProxyOpenMemberHandler {

    @Inject
    private LogService logger;

    @Inject
    private ILastUsedEditorService lastUsedEditorService;

    @Inject
    private IContentTypeRegistry contentTypeRegistry;

    @Inject
    private EHandlerService handlerService;

    @Inject
    private ECommandService commandService;

    @Inject
    private IWorkspaceStore workspaceStore;

    @Inject
    private IConnectionManager connectionManager;

    @Inject
    private ESelectionService selectionService;

    /**
     * Checks if the command can be opened.
     * 
     * @param selection
     * @return true if can execute
     */
    @CanExecute
    public boolean canExecute(@Named("org.eclipse.ui.selection") ITreeSelection selection) {
        // The handler is always enabled; an empty selection is dealt with in execute.
        return true;
    }

    /**
     * 
     * Executes the handler method to open the member in a proper editor
     * 
     * @param memberPath
     * @param connectionName
     */
    @Execute
    public void execute(@Optional @Named("synetia.ui.editor.command.parameter.selection") String memberPath,
            @Optional @Named("synetia.ui.editor.command.parameter.connection") String connectionName) {

        /*
         * If a member was passed in as a parameter, use it. Otherwise, grab the selection
         * from the active explorer.
         */
        if (memberPath != null) {
            // Both parameters must come together, because the connection name is needed to look up
            // the path.
            IConnection connection = connectionManager.get(connectionName);
            // The member is loaded into the workspace before the lookup, so the get call below can
            // find it.
            WorkspaceUtil.load(connection, memberPath);
            SourceMember member = (SourceMember) workspaceStore.get(connection, memberPath);
            if (member == null) {
                logger.log(LogService.LOG_ERROR, "Could not find " + memberPath + ".");
                return;
            }
            String commandId = getCommandId(member);
            delegate(member, commandId);
        } else {
            /*
             * Retrieve the selection service
             */
            Object selection = this.selectionService.getSelection();

            /*
             * Ensure the selection is not null. If is not null, then obtain
             * the list of selected members, retrieve editor association, delegate
             * to the appropriate handler.
             */
            if (selection != null) {
                // Every selected SourceMember is opened in turn; elements of other kinds are
                // skipped.
                IStructuredSelection ss = (IStructuredSelection) selection;
                Iterator<?> iterator = ss.iterator();
                while (iterator.hasNext()) {
                    Object obj = iterator.next();
                    if (obj instanceof SourceMember) {
                        SourceMember member = (SourceMember) obj;
                        String commandId = getCommandId(member);
                        delegate(member, commandId);
                    }
                }
            } else {
                return;
            }
        }
    }

    /**
     * Retrieves the command ID of the editor used to open the source member.
     * 
     * @param member
     * @return String
     */
    private String getCommandId(SourceMember member) {
        // An editor the user chose last for this member takes priority over content-type matching.
        String commandId = this.lastUsedEditorService.getCommandId(member.getConnection().getName(), member.getPath());
        if (commandId == null) {
            List<ContentType> contentTypes = contentTypeRegistry.getContentType(member);

            if (contentTypes.isEmpty()) {
                // With no matching content type, the default source member editor command is used.
                commandId = Commands.OpenSourceMember.id(); // default
            } else if (contentTypes.size() == 1) {
                commandId = contentTypes.get(0).getCommandId();
            } else {
                // With several content types, the first one that is not the default editor wins.
                commandId = getNonDefaultCommandId(contentTypes);
            }
        }

        return commandId;
    }

    /**
     * Delegates the command to the proper handler.
     * 
     * @param member
     * @param commandId
     */
    private void delegate(SourceMember member, String commandId) {
        // A command id with no defined command is only logged, so the member is silently not
        // opened.
        Command command = commandService.getCommand(commandId);

        /*
         * If the command can be run then execute the proper handler to handle opening the
         * member in the editor.
         */
        if (command.isDefined()) {
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("synetia.ui.editor.command.parameter.selection", member.getPath());
            parameters.put("synetia.ui.editor.command.parameter.connection", member.getConnection().getName());
            // Members opened from here are always editable.
            parameters.put("synetia.ui.editor.command.parameter.readonly", Boolean.FALSE.toString());
            ParameterizedCommand cmd = commandService.createCommand(commandId, parameters);
            if (handlerService.canExecute(cmd)) {
                handlerService.executeHandler(cmd);
            } else {
                this.logger.log(LogService.LOG_ERROR,
                        "Cannot execute command open source member with command " + commandId + ". CanExecute check failed.");
            }
        } else {
            this.logger.log(LogService.LOG_ERROR, "Command for opening source member is not defined. Command Id: " + commandId);
        }
    }

    /**
     * Retrieve any non-default command
     * 
     * @param contentTypes
     * @return
     */
    private String getNonDefaultCommandId(List<ContentType> contentTypes) {
        for (ContentType ct : contentTypes) {
            if (!ct.getId().equals("synetia.ui.editor.default")) {
                return ct.getCommandId();
            }
        }
        // Reached only when every entry is the default type; the list is never empty here when
        // called from getCommandId.
        if (contentTypes.isEmpty()) {
            return null;
        }
        return contentTypes.get(0).getCommandId();
    }
}
