/*
 * Prompts for a name and creates an empty stream file on the remote IFS, either inside the
 * selected directory or next to a selected file. It then registers the file in the workspace
 * store, posts a created event and opens it in an editor. execute runs the dialog, the existence
 * check and the creation, and reports each outcome through Notifier. openStreamFile runs the open
 * command through the handler service, inside a short-lived child context that holds the
 * connection, connection manager, logger and part service. The active child context is captured
 * before the dialog opens and is reactivated just before the open command runs.
 */
package synetia.ui.explorer.handler;

import com.ibm.as400.access.IFSFile;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.StreamFile;
import synetia.connection.api.IConnectionManager;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.ui.api.WorkspaceUtil;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.resources.IResource;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.log.LogService;

public class StreamFileWizardHandler {

    /**
     * Resolved by createCommand in openStreamFile; if no command is defined under this id, the
     * file is still created but only an error is logged instead of opening it.
     */
    private final String OPEN_STREAM_FILE_COMMAND_ID = "synetia.ui.command.ifs.open";

    @Inject private LogService logger;
    @Inject private IEventBroker eventBroker;
    @Inject private IWorkspaceStore workspaceStore;
    /**
     * Parent of the child context created for each run of the open command.
     */
    @Inject private IEclipseContext context;
    @Inject private ECommandService commandService;
    @Inject private EHandlerService handlerService;
    @Inject private IConnectionManager connectionManager;

    /**
     * Always enabled; the injected selection is not examined here.
     */
    @CanExecute
    public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) { return true; }

    /**
     * Creates a new stream file next to or inside the selected stream file and opens it.
     *
     * @param selection user selection
     */
    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell,
                        @Named(IServiceConstants.ACTIVE_SELECTION) TreeSelection selection,
                        MApplication application, EPartService partService) {
        //remember the active child context so it can be reactivated before opening the file
        final IEclipseContext activeChild = application.getContext().getActiveChild();

        // No initial value and no validator, so any text, including blanks, can be confirmed;
        // blank names are rejected only after the dialog closes.
        InputDialog dialog = new InputDialog(
                shell,
                Messages.ui_handler_stmf_wizard_title,
                Messages.ui_handler_stmf_wizard_prompt,
                null,
                null);

        // 0 is the OK return code; cancelling or closing the dialog ends the handler with no
        // message.
        if (dialog.open() == 0) {
            String streamfile = dialog.getValue();

            //check if string is blank
            if (!StringUtils.isBlank(streamfile)) {
                // Only the first selected element is used, and it is assumed to be a StreamFile.
                StreamFile parent = (StreamFile) selection.getFirstElement();

                try {
                    // A selected plain file is replaced by its parent directory, e.g. selecting
                    // /home/dev/a.txt and entering b.txt targets /home/dev/b.txt.
                    if (!parent.isDirectory()) {
                        parent = (StreamFile) workspaceStore.getParentFile(parent);
                    }

                    // The entered text is appended unchanged after a slash, e.g. directory
                    // /home/dev and input notes.txt give /home/dev/notes.txt.
                    String path = parent.getPath() + "/" + streamfile;
                    //check if file already exists
                    IFSFile file = new IFSFile(parent.getConnection().getSystem(), path);

                    // An existing file is never overwritten; it only produces the already-exists
                    // warning.
                    if (!file.exists()) {
                        // A false result leads to the not-created warning rather than an
                        // exception, and nothing is added to the store.
                        boolean created = file.createNewFile();

                        if (created) {
                            IResource resource = WorkspaceUtil.buildStreamFileResource(parent.getConnection(), path, false);
                            StreamFile streamFile = new StreamFile(parent.getConnection(), resource, IRemoteObject.Type.streamfile, false);
                            // The object is added to the store before the asynchronous created
                            // event is posted, so subscribers can already find it there.
                            workspaceStore.add(streamFile);
                            eventBroker.post("synetia/streamfile/created", streamFile);
                            Notifier.info(
                                    Messages.ui_handler_stmf_wizard_title,
                                    String.format(Messages.ui_handler_stmf_wizard_success, streamfile));
                            //open the created file.
                            if (activeChild != null) {
                                // Re-attaches the context that was active before the dialog and
                                // makes its branch active again, so the editor is opened in that
                                // context.
                                activeChild.setParent(application.getContext());
                                activeChild.activateBranch();
                            }
                            // Opens the file using the same connection and path that were used to
                            // create it.
                            openStreamFile(streamFile.getConnection(), streamFile.getPath(), partService);
                        } else {
                            Notifier.warn(
                                    Messages.ui_handler_stmf_wizard_title,
                                    String.format(Messages.ui_handler_stmf_wizard_notcreated, streamfile));
                        }
                    } else {
                        Notifier.warn(
                                Messages.ui_handler_stmf_wizard_title,
                                String.format(Messages.ui_handler_stmf_wizard_exist, streamfile));
                    }
                } catch (IOException e) {
                    // An IOException anywhere in the try block is logged with its stack trace; the
                    // user sees only the generic error notification.
                    logger.log(LogService.LOG_ERROR, "Could not create new stream file.", e);
                    Notifier.error(Messages.ui_handler_stmf_wizard_title, Messages.ui_handler_stmf_wizard_error);
                }
            } else {
                // Blank covers null, empty and whitespace-only input; the message is formatted
                // with the raw input.
                Notifier.warn(
                        Messages.ui_handler_stmf_wizard_title,
                        String.format(Messages.ui_handler_stmf_wizard_invalidname, streamfile));
            }
        }
    }

    /**
     * Open the stream file in the provided part service context.
     *
     * @param connection connection of the stream file
     * @param path path of the stream file to open
     * @param partService part service used to open the editor
     */
    private void openStreamFile(IConnection connection, String path, EPartService partService) {
        //update parameter and command to open editor
        Map<String, Object> params = new HashMap<>();
        // The open command receives only strings: the connection name and the full path.
        params.put("synetia.ui.editor.command.parameter.connection", connection.getName());
        params.put("synetia.ui.editor.command.parameter.selection", path);
        ParameterizedCommand cmd = commandService.createCommand(OPEN_STREAM_FILE_COMMAND_ID, params);
        // exit if the command is not defined
        if (!cmd.getCommand().isDefined()) {
            logger.log(LogService.LOG_ERROR,
                    "Command " + OPEN_STREAM_FILE_COMMAND_ID + " is not available. Could not open stream file " + path + ".");
        } else if (!handlerService.canExecute(cmd)) {
            logger.log(LogService.LOG_ERROR, "Open Stream File Handler cannot execute for stream file " + path + ".");
        } else {
            // create new context for ParameterizedCommand
            IEclipseContext context = this.context.createChild(this.getClass().getName());
            context.set(IConnectionManager.class, connectionManager);
            context.set(IConnection.class, connection);
            context.set(LogService.class, logger);
            context.set(EPartService.class, partService);
            // executeHandler returns when the handler has finished, so the child context can be
            // disposed right after without its values outliving this one command.
            handlerService.executeHandler(cmd, context);
            context.dispose();
        }
    }

}
