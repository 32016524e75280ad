/*
 * Runs a user-defined host command against each element of the explorer selection. The action is
 * taken from the transient data of the menu item that invoked the handler. The connection is
 * resolved once from the first selected element and reused for every element. For each element a
 * builder made through the injected context expands the action's command template, and the user
 * may edit or cancel the result in a prompt. The command then runs either as a scheduled
 * background job or synchronously under a busy cursor.
 */
package synetia.ui.explorer.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.text.MessageFormat;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.connection.api.IConnectionUtilities;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.ui.api.ConnectionRule;
import synetia.ui.debug.Option;
import synetia.ui.useraction.UserAction;
import synetia.ui.useraction.UserActionCommandBuilder;
import synetia.ui.useraction.UserActionJob;
import synetia.ui.util.Prompter;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuItem;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Shell;

public class UserActionHandler {
    /**
     * Debug singleton; all messages are logged under the userActions option.
     */
    private Debug logger = Debug.getInstance();
    @Inject private IEclipseContext context;
    @Inject private IConnectionUtilities connectionUtilities;

    /**
     * Enabled for any non-empty selection; only the first element is checked, and it must be
     * connected if it is a connection, while other element types always pass.
     */
    @CanExecute
    public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) TreeSelection selection) {
        if (selection == null){
            return false;
        }
        if (selection.isEmpty()){
            return false;
        }
        final Object firstSelectedElement = selection.getFirstElement();
        if (firstSelectedElement instanceof IConnection){
            return ((IConnection)firstSelectedElement).isConnected();
        }
        return true;
    }

    /**
     * executes the user action for the selected elements
     *
     * @param selection
     *            user selection
     */
    @Execute
    public void execute(
            @Named(IServiceConstants.ACTIVE_SHELL) final Shell shell,
            @Optional MMenuItem menuItem,
            @Named(IServiceConstants.ACTIVE_SELECTION) TreeSelection selection) {
        // Expects the invoking menu item to carry the action under the "useraction" key of its
        // transient data.
        UserAction userAction = (UserAction) menuItem.getTransientData().get("useraction");
        // Taken from the first element only; every other selected element runs on this same
        // connection.
        IConnection connection = getConnection(selection);
        if (connection == null){
            logger.info(Option.userActions, MessageFormat.format("Could not resolve connection to selection {0}. Abort execution of user action {1}", selection.getFirstElement(), userAction.getName()));
            return;
        }

        // Elements are handled one after another in selection order, each with its own build,
        // prompt and execution.
        selection.forEach(selectedElement -> processSelection(shell, selectedElement, userAction, connection));
    }

    private void processSelection(final Shell shell, Object selectedElement, UserAction userAction, final IConnection connection){
        // A new builder is injected from the context for every element.
        UserActionCommandBuilder commandBuilder = ContextInjectionFactory.make(UserActionCommandBuilder.class, context);
        String command = commandBuilder.buildCommand(userAction.getCommand(), selectedElement);

        if (userAction.isPrompt()) {
            // A null result means the prompt was cancelled: only this element is skipped, and the
            // remaining elements are still processed.
            String userChangedCommand = Prompter.prompt(connection, command);
            if (userChangedCommand == null){
                return;
            }else {
                command = userChangedCommand;
            }
        }

        //so if it is in batch then we have to start a job so we do not block the user interface.
        if (userAction.isBatch() == true){
            // Batch path: the job is injected from the context and given a rule built from the
            // connection name before it is scheduled.
            UserActionJob sampleJob = new UserActionJob(connection, userAction.getName(), command);
            ContextInjectionFactory.inject(sampleJob, context);
            sampleJob.setRule(new ConnectionRule(connection.getName()));
            // schedule returns at once, so success or failure is not reported here.
            sampleJob.schedule();

        } else {
            // Effectively-final copy that the anonymous Runnable can capture.
            final String commandFinal = command;
            // showWhile runs the command on the calling thread with a busy cursor, so the UI waits
            // until the remote command returns.
            BusyIndicator.showWhile(shell.getDisplay(), new Runnable() {
                @Override public void run() {
                    try {
                        connectionUtilities.executeRemoteCommand(connection, commandFinal);
                        Notifier.info(Messages.ui_handler_useraction_title, String.format(Messages.ui_handler_useraction_success, userAction.getName()));
                    } catch (Exception e) {
                        // Any exception is logged together with the command text, and the user
                        // sees only the generic error; the remaining elements are still processed.
                        logger.error(Option.userActions, MessageFormat.format("The user action could not execute the command successfully. Command: {0}", commandFinal), e);
                        Notifier.error(Messages.ui_handler_useraction_title, Messages.ui_handler_useraction_error);
                    }
                }
            });
        }
    }

    /**
     * Only connections and remote objects resolve to a connection; anything else returns null,
     * which makes execute log an info message and stop.
     */
    private IConnection getConnection(TreeSelection selection) {
        Object selectedElement = selection.getFirstElement();
        if (selectedElement instanceof IConnection) {
            return (IConnection) selectedElement;
        }else if (selectedElement instanceof IRemoteObject) {
            return ((IRemoteObject) selectedElement).getConnection();
        }
        return null;
    }
}
