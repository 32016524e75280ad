/*
 * Reopens an entry from the recently edited menu. The clicked item's transient data supply a
 * connection name and a path. The connection is logged in first if needed, and the path decides
 * whether the source-member command or the stream-file open command runs. Both the login and the
 * open step build a parameterized command and run it through the handler service.
 */
package synetia.ui.handler;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionManager;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuItem;
import org.osgi.service.log.LogService;

/**
 * Opens the selected resource from the recently edited menu.
 */
public class OpenRecentlyEditedHandler
{
  private static final String OPEN_MEMBER_COMMAND_ID = "synetia.ui.command.openSourceMember"; //$NON-NLS-1$
  private static final String OPEN_STREAM_FILE_ID = "synetia.ui.command.ifs.open"; //$NON-NLS-1$
  private static final  String OPEN_CONNECTION_ID = "synetia.ui.command.openConnection";

  @Inject
  private LogService logger;
  @Inject
  private ECommandService commandService;
  @Inject
  private EHandlerService handlerService;
  @Inject
  private IConnectionManager connManager;

  @Execute
  public void execute(@Optional MMenuItem menuItem)
  {
    String connectionName = menuItem.getTransientData().get("connection").toString();
    String path = menuItem.getTransientData().get("path").toString();

    IConnection conn = connManager.get(connectionName);
    if (conn == null)
    {
      Notifier.error("", Messages.ui_recently_noconn);
      return;
    }

    // The state is checked again after the login command returns, so a cancelled or failed login
    // ends here without opening anything.
    if (!conn.isConnected())
    {
      openLoginDialog(connectionName);
    }
    if (!conn.isConnected())
    {
      return;
    }

    openResource(connectionName, path);
  }

  private void openResource(String connectionName, String path)
  {
    String commandId;
    // Paths under /QSYS.LIB/ in any letter case, such as /qsys.lib/mylib.lib/src.file/a.mbr, open
    // as library members; anything else, such as /home/user/a.txt, opens as a stream file.
    if (path.toUpperCase().startsWith("/QSYS.LIB/"))
    {
      commandId = OPEN_MEMBER_COMMAND_ID;
    }
    else
    {
      commandId = OPEN_STREAM_FILE_ID;
    }

    Map<String, Object> params = new HashMap<>();
    params.put("synetia.ui.editor.command.parameter.connection", connectionName); //$NON-NLS-1$
    params.put("synetia.ui.editor.command.parameter.selection", path); //$NON-NLS-1$

    ParameterizedCommand command = commandService.createCommand(commandId, params);
    if (command.getCommand().isDefined())
    {
      // No extra context is passed, so the command runs in the handler service's current context
      // with only the two parameters.
      if (handlerService.canExecute(command))
      {
        handlerService.executeHandler(command);
      }
      else
      {
        logger.log(LogService.LOG_ERROR, "Open Member Handler cannot execute for member " + path + "."); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
    else
    {
      logger.log(LogService.LOG_ERROR,
          "Command " + commandId + " is not available. Could not open member " + path + "."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
  }

  /**
   * Runs the open-connection command for the named connection without first checking whether the
   * command is defined or can run.
   */
  private void openLoginDialog(String connectionName)
  {
    Map<String, Object> params = new HashMap<>();
    params.put("synetia.ui.command.openConnection.parameter.connection", connectionName); //$NON-NLS-1$

    ParameterizedCommand command =
        commandService.createCommand(OPEN_CONNECTION_ID, params);

    handlerService.executeHandler(command);
  }
}
