/*
 * Opens stream files read-only by picking an editor command and running it with the file's path,
 * its connection name and a read-only flag of true. The framework calls the two-argument execute,
 * which passes on to the three-argument form with no command id. That form opens one file named by
 * path and connection, or else each file in the current structured selection. For each file the
 * command id is the caller's if it is non-empty, else the last-used editor's, else one picked from
 * the file's registered content types. delegate builds the parameterized command and runs it
 * through the handler service, logging an error when the command is not defined or its handler
 * refuses it.
 */
package synetia.ui.explorer.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import synetia.common.model.ContentType;
import synetia.common.model.IConnection;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.StreamFile;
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
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.osgi.service.log.LogService;

public class ProxyOpenStreamFileReadOnlyHandler {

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

    /**
     * Only used when no file path is given, to find the files to open from the current selection.
     */
    @Inject
    private ESelectionService selectionService;

    /**
     * Always returns true; the selection parameter is never read.
     */
    @CanExecute
    public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
        return true;
    }

    /**
     * The framework passes no command id, so each file gets its own editor lookup.
     */
    @Execute
    public void execute(@Optional @Named("synetia.ui.editor.command.parameter.selection") String filePath,
            @Optional @Named("synetia.ui.editor.command.parameter.connection") String connectionName) {

        execute(filePath, connectionName, null);
    }

    /**
     * Callers may give a command id to force one editor for every file; a null or empty id means
     * it is looked up per file.
     */
    public void execute(@Optional @Named("synetia.ui.editor.command.parameter.selection") String filePath,
            @Optional @Named("synetia.ui.editor.command.parameter.connection") String connectionName,
            @Optional String commandId) {

        if (filePath != null) {
            IConnection connection = connectionManager.get(connectionName);
            // The file has to be loaded into the workspace store before the lookup below can
            // return it.
            WorkspaceUtil.load(connection, filePath);
            // The cast relies on the object stored at this path being a StreamFile.
            StreamFile streamFile = (StreamFile) workspaceStore.get(connection, filePath);
            if (streamFile == null) {
                logger.log(LogService.LOG_ERROR, "Could not find " + filePath + ".");
                return;
            }
            // A given, non-empty command id is used as is, skipping the last-used and content-type
            // lookup.
            if (commandId == null || commandId.isEmpty()) {
                commandId = getCommandId(streamFile);
            }
            delegate(streamFile, commandId);
            return;
        }

        Object selection = selectionService.getSelection();
        // Nothing is opened if the selection is null or not structured.
        if (selection != null && selection instanceof IStructuredSelection) {
            Iterator<?> it = ((IStructuredSelection) selection).iterator();
            while (it.hasNext()) {
                Object obj = it.next();
                // Selected items that are not stream files are ignored.
                if (!(obj instanceof StreamFile streamFile)) {
                    continue;
                }

                // Directories are ignored; only files are opened.
                if (!streamFile.isFile()) {
                    continue;
                }

                // Without a given command id, each file's own command id is resolved.
                String fileCommandId = commandId;
                if (fileCommandId == null || fileCommandId.isEmpty()) {
                    fileCommandId = getCommandId(streamFile);
                }
                delegate(streamFile, fileCommandId);
            }
        }
    }

    /**
     * Prefers the editor last used for this connection and path; only a null there leads to the
     * content types. For example, with no history and the single type xml, xml's command is
     * returned.
     */
    private String getCommandId(StreamFile streamFile) {
        String commandId = lastUsedEditorService.getCommandId(streamFile.getConnection().getName(),
                streamFile.getPath());
        if (commandId == null) {
            List<ContentType> contentTypes = contentTypeRegistry.getContentType(streamFile);
            // A file with no known content type opens with the generic open-with command.
            if (contentTypes.isEmpty()) {
                commandId = "synetia.ui.editor.command.ifs.open.with.default";
            } else if (contentTypes.size() == 1) {
                commandId = contentTypes.get(0).getIfsCommandId();
            } else {
                commandId = getNonDefaultCommandId(contentTypes);
            }
        }

        return commandId;
    }

    /**
     * Checks that the command is defined, then that its handler can run, before executing it with
     * the file's parameters.
     */
    private void delegate(StreamFile streamFile, String commandId) {
        logger.log(LogService.LOG_DEBUG, "Using command id " + commandId + " for opening " + streamFile.getName());
        Command command = commandService.getCommand(commandId);
        if (command.isDefined()) {
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("synetia.ui.editor.command.parameter.selection", streamFile.getPath());
            parameters.put("synetia.ui.editor.command.parameter.connection", streamFile.getConnection().getName());
            // The read-only parameter is the string "true", so the opened editor does not allow
            // changes.
            parameters.put("synetia.ui.editor.command.parameter.readonly", Boolean.TRUE.toString());
            ParameterizedCommand cmd = commandService.createCommand(commandId, parameters);
            if (handlerService.canExecute(cmd)) {
                handlerService.executeHandler(cmd);
            } else {
                logger.log(LogService.LOG_ERROR,
                        "Cannot execute command open stream file with command " + commandId + ". "
                                + "CanExecute check failed.");
            }
        } else {
            logger.log(LogService.LOG_ERROR,
                    "Command for opening stream file is not defined. Command Id: " + commandId);
        }
    }

    /**
     * Skips types whose id is the default editor and returns the first remaining one's command.
     * For example, [default, sql, xml] gives sql's command.
     */
    private String getNonDefaultCommandId(List<ContentType> contentTypes) {
        for (ContentType ct : contentTypes) {
            if (ct.getId().equals("synetia.ui.editor.default")) {
                continue;
            }

            return ct.getIfsCommandId();
        }

        if (contentTypes.isEmpty()) {
            return null;
        }

        // every content type uses the default editor, so take the first one
        return contentTypes.get(0).getIfsCommandId();
    }

}
