/*
 * Lets the user pick a source member in a dialog, makes sure the member is present in the
 * workspace store, and then runs the open-source-member command for it. The command is enabled
 * only while at least one connection is up. The chosen entry is parsed into a connection name and
 * a member path, and loadPath loads whatever is missing. The member's existence is then checked on
 * the system before the command runs in a short-lived child context. loadPath works in three steps
 * (library, source file, member), and each step relies on the one before it having filled the
 * store.
 */
package synetia.ui.handler;

import com.ibm.as400.access.QSYSObjectPathName;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import synetia.common.EditorInputUriUtil;
import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.connection.api.IConnectionManager;
import synetia.connection.api.IConnectionUtilities;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.notifications.Notifier.Type;
import synetia.ui.OpenSourceDialog;
import synetia.ui.util.MemberLoader;
import synetia.ui.util.ObjectLoader;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.log.LogService;

/**
 * This handler opens an fast access dialog, where the user can quickly select a source member.
 */
public class OpenFastAccessDialogHandler
{
  /**
   * This command is run at the end of execute; if it is not defined, only an error is logged.
   */
  private static final String OPEN_MEMBER_COMMAND_ID = "synetia.ui.command.openSourceMember"; //$NON-NLS-1$

  @Inject
  private IEclipseContext context;
  @Inject
  private IConnectionManager connectionManager;
  @Inject
  private IConnectionUtilities connUtilFacade;
  @Inject
  private IWorkspaceStore workspaceStore;
  @Inject
  private LogService logger;
  @Inject
  private ECommandService commandService;
  @Inject
  private EHandlerService handlerService;
  @Inject
  private EPartService partService;
  @Inject
  private MApplication application;

  @CanExecute
  public boolean canExecute()
  {
    return isAnyConnected();
  }

  @Execute
  public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell)
  {
    // The active child context is captured before the dialog opens, so that after OK it can be
    // reattached to the application context and its branch reactivated.
    IEclipseContext activeContext = application.getContext().getActiveChild();
    // The fresh context carries only the shell and serves as the static context, so the dialog
    // gets the active shell from it and every other dependency from the handler's context.
    IEclipseContext contextNew = EclipseContextFactory.create();
    contextNew.set(Shell.class, shell);

    OpenSourceDialog dlg = ContextInjectionFactory.make(OpenSourceDialog.class, context, contextNew);
    int result = dlg.open();
    if (result == Window.OK)
    {
      activeContext.setParent(application.getContext());
      activeContext.activateBranch();

      // Only the first entry of the result is used, even if several were returned; its string form
      // is a URI from which the connection name and member path are parsed.
      Object[] members = dlg.getResult();
      String uri = members[0].toString();

      String connectionName = EditorInputUriUtil.getConnectionName(uri);
      IConnection connection = connectionManager.get(connectionName);
      String path = EditorInputUriUtil.getMemberPath(uri);

      try
      {
        // Loading runs before the existence check. A load failure is thrown as a RuntimeException
        // and handled in the catch block below, which logs it and shows an error notification for
        // 10000 ms.
        loadPath(connection, path);

        // If the member does not exist on the system, a warning naming the path is shown and
        // nothing is opened.
        final boolean sourceExists = connUtilFacade.doesMemberExist(connection, path);
        if (!sourceExists)
        {
          Notifier.warn(Messages.ui_handler_openfast_title, String.format(Messages.ui_handler_openfast_notexist, path));
          return;
        }

        // These keys name the command's parameters; the connection is passed by name and the
        // member by its path.
        Map<String, Object> params = new HashMap<>();
        params.put("synetia.ui.editor.command.parameter.connection", connectionName); //$NON-NLS-1$
        params.put("synetia.ui.editor.command.parameter.selection", path); //$NON-NLS-1$

        ParameterizedCommand command = commandService.createCommand(OPEN_MEMBER_COMMAND_ID, params);
        if (command.getCommand().isDefined())
        {
          if (handlerService.canExecute(command))
          {
            // The child context hands the connection, member path and services directly to the
            // executed handler. It is disposed right after executeHandler returns, so the values
            // do not stay in the handler's context.
            IEclipseContext childContext = context.createChild(OpenFastAccessDialogHandler.class.getName());
            childContext.set(IConnectionManager.class, connectionManager);
            childContext.set(IConnection.class, connection);
            childContext.set("memberPath", path); //$NON-NLS-1$
            childContext.set(LogService.class, logger);
            childContext.set(EPartService.class, partService);
            handlerService.executeHandler(command, childContext);
            childContext.dispose();
          }
          else
          {
            logger.log(LogService.LOG_ERROR, "Open Member Handler cannot execute for member " + path + "."); //$NON-NLS-1$ //$NON-NLS-2$
          }
        }
        else
        {
          logger.log(LogService.LOG_ERROR,
              "Command " + OPEN_MEMBER_COMMAND_ID + " is not available. Could not open member " + path + "."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
      }
      catch (Exception e)
      {
        logger.log(LogService.LOG_ERROR, "Could not open member via fast access dialog.", e); //$NON-NLS-1$
        Notifier.notify(shell, Messages.ui_handler_openfast_title, e.getMessage(), Type.ERROR, false, 10000);
      }

    }
  }

  /**
   * Returns true as soon as one listed connection is connected; with no connections at all the
   * command stays disabled.
   */
  private boolean isAnyConnected()
  {
    for (IConnection conn : connectionManager.list())
    {
      if (conn.isConnected())
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Makes sure the member at path is in the workspace store, loading the library, then the source
   * file, then the members, only as far as they are missing. It returns at once if the member is
   * already stored.
   */
  private void loadPath(IConnection connection, String path)
  {
    IRemoteObject tmp = workspaceStore.get(connection, path);
    if (tmp != null)
    {
      return;
    }

    // Splits an IFS-style path such as /QSYS.LIB/MYLIB.LIB/QRPGSRC.FILE/MBR.MBR into library
    // MYLIB, object QRPGSRC and its member.
    QSYSObjectPathName objPath = new QSYSObjectPathName(path);

    // For the example this builds /QSYS.LIB/MYLIB.LIB, the store key of the library.
    String objectPath = "/QSYS.LIB/" + objPath.getLibraryName() + ".LIB"; //$NON-NLS-1$ //$NON-NLS-2$
    IRemoteObject parentObj = workspaceStore.get(connection, objectPath);
    if (parentObj == null)
    {
      // the library may be known by name although it is not found under its path, so drop the stale entry
      List<IRemoteObject> libraries = workspaceStore.getLibraries(connection);
      for (IRemoteObject library : libraries)
      {
        if (library.getName().equals(objPath.getLibraryName()))
        {
          workspaceStore.remove(library);
          break;
        }
      }

      // load the library as standalone object
      workspaceStore.addLibrary(connection, objPath.getLibraryName());
      // After addLibrary, the library is fetched back by name so the following steps have a parent
      // object.
      parentObj = workspaceStore.getLibrary(connection, objPath.getLibraryName());
    }

    // step 2: object or file loaded?
    String objectPathFile = "/QSYS.LIB/" + objPath.getLibraryName() + ".LIB/" + objPath.getObjectName() + ".FILE"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    IRemoteObject fileObj = workspaceStore.get(connection, objectPathFile);
    if (fileObj == null || !parentObj.areChildrenLoaded())
    {
      // The loader gets the library through the key synetia.ui.library in its static context. It
      // runs synchronously with a null progress monitor instead of being scheduled, and a non-OK
      // status aborts with an exception.
      IEclipseContext contextNew = EclipseContextFactory.create();
      contextNew.set("synetia.ui.library", parentObj); //$NON-NLS-1$

      ObjectLoader job = ContextInjectionFactory.make(ObjectLoader.class, context, contextNew);

      IStatus result = job.run(new NullProgressMonitor());
      if (!result.isOK())
      {
        throw new RuntimeException("Could not load source file " + objPath.getObjectName() + ": " + result.getMessage());
      }
    }

    // last step: Member loaded?
    IRemoteObject memberObj = workspaceStore.get(connection, path);
    if (memberObj == null)
    {
      // The file is looked up again because the ObjectLoader above may have just added it.
      fileObj = workspaceStore.get(connection, objectPathFile);

      IEclipseContext contextNew = EclipseContextFactory.create();
      contextNew.set("synetia.ui.file", fileObj); //$NON-NLS-1$

      // The same pattern is used with the key synetia.ui.file: MemberLoader fills in the file's
      // members, so that a later lookup by path finds the member.
      MemberLoader job = ContextInjectionFactory.make(MemberLoader.class, context, contextNew);

      IStatus result = job.run(new NullProgressMonitor());
      if (!result.isOK())
      {
        throw new RuntimeException("Could not load members of source file " + objPath.getObjectName() + ": "
            + result.getMessage());
      }
    }
  }

}
