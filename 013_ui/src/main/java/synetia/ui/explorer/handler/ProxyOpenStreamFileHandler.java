/*
 * Opens stream files for editing by picking an editor command and running it with the file's path,
 * its connection name and a read-only flag of false. The framework calls the two-argument execute,
 * which passes on to the three-argument form with no command id. That form opens one file named by
 * path and connection, or else walks the current structured selection and opens each file in it.
 * For each file the command id is the caller's if it is non-empty, else the last-used editor's,
 * else one picked from the file's registered content types. delegate then builds the parameterized
 * command and runs it through the handler service, logging an error when the command is not
 * defined or its handler refuses it.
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

public class ProxyOpenStreamFileHandler {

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
     * Only read when no file path is passed in, to find the files to open.
     */
    @Inject
    private ESelectionService selectionService;

    /**
     * Always enabled: the injected selection is declared but never inspected.
     */
    @CanExecute
    public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
        return true;
    }

    /**
     * The framework supplies no command id here, so an editor is always chosen per file.
     */
    @Execute
    public void execute(@Optional @Named("synetia.ui.editor.command.parameter.selection") String filePath,
            @Optional @Named("synetia.ui.editor.command.parameter.connection") String connectionName) {

        execute(filePath, connectionName, null);
    }

    /**
     * A direct caller may pass a command id to force one editor; a null or empty id means it is
     * resolved from the file.
     */
    public void execute(@Optional @Named("synetia.ui.editor.command.parameter.selection") String filePath,
            @Optional @Named("synetia.ui.editor.command.parameter.connection") String connectionName,
            @Optional String commandId) {

        if (filePath != null) {
            IConnection connection = connectionManager.get(connectionName);
            // Loads the path into the workspace store first, so the lookup on the next line can
            // find it.
            WorkspaceUtil.load(connection, filePath);
            // The cast assumes that whatever is stored at this path is a StreamFile.
            StreamFile streamFile = (StreamFile) workspaceStore.get(connection, filePath);
            if (streamFile == null) {
                logger.log(LogService.LOG_ERROR, "Could not find " + filePath + ".");
                return;
            }
            // An explicit command id wins over both the last-used editor and the content types.
            if (commandId == null || commandId.isEmpty()) {
                commandId = getCommandId(streamFile);
            }
            delegate(streamFile, commandId);
            return;
        }

        Object selection = selectionService.getSelection();
        // A selection that is not structured, or null, opens nothing.
        if (selection != null && selection instanceof IStructuredSelection) {
            Iterator<?> it = ((IStructuredSelection) selection).iterator();
            while (it.hasNext()) {
                Object obj = it.next();
                // Entries that are not stream files, such as connections, are skipped.
                if (!(obj instanceof StreamFile streamFile)) {
                    continue;
                }

                // Directories are skipped; only files are opened.
                if (!streamFile.isFile()) {
                    continue;
                }

                // Without an explicit id, the command is chosen separately for each file.
                String fileCommandId = commandId;
                if (fileCommandId == null || fileCommandId.isEmpty()) {
                    fileCommandId = getCommandId(streamFile);
                }
                delegate(streamFile, fileCommandId);
            }
        }
    }

    /**
     * The last-used editor for this connection and path comes first; the content types are only
     * consulted when it returns null. For example, with no last-used entry and types [default,
     * xml], the xml type's command is chosen.
     */
    private String getCommandId(StreamFile streamFile) {
        String commandId = lastUsedEditorService.getCommandId(streamFile.getConnection().getName(),
                streamFile.getPath());
        if (commandId == null) {
            List<ContentType> contentTypes = contentTypeRegistry.getContentType(streamFile);
            // No known content type falls back to the generic open-with command.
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
     * The command has to be defined before any parameters are built, and the handler has to agree
     * before it runs.
     */
    private void delegate(StreamFile streamFile, String commandId) {
        logger.log(LogService.LOG_DEBUG, "Using command id " + commandId + " for opening " + streamFile.getName());
        Command command = commandService.getCommand(commandId);
        if (command.isDefined()) {
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("synetia.ui.editor.command.parameter.selection", streamFile.getPath());
            parameters.put("synetia.ui.editor.command.parameter.connection", streamFile.getConnection().getName());
            // The read-only parameter is the string "false", so the target editor opens the file
            // for writing.
            parameters.put("synetia.ui.editor.command.parameter.readonly", Boolean.FALSE.toString());
            ParameterizedCommand paramCommand = commandService.createCommand(commandId, parameters);
            if (handlerService.canExecute(paramCommand)) {
                handlerService.executeHandler(paramCommand);
            } else {
                logger.log(LogService.LOG_ERROR, "Cannot execute command " + commandId + " for opening stream file "
                        + streamFile.getName() + ". Check failed.");
            }
        } else {
            logger.log(LogService.LOG_ERROR, "Command for opening stream file is not defined. Command Id: " + commandId);
        }
    }

    /**
     * Returns the command of the first type whose id is not the default editor, keeping the list's
     * order. For example, [default, json, xml] gives json's command.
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
