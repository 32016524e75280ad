/*
 * Closes the application, asking for confirmation unless the prompt-on-exit preference is false.
 * The close step checks for unsaved parts and hides editor and temporary parts. It then cancels
 * keep-alive jobs and disconnects each connected connection, waits for the connections' jobs to
 * stop, and finally closes the workbench. After each dialog, the previously active context is
 * reattached and reactivated.
 */
package synetia.ui.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionManager;
import synetia.i18n.Messages;

import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.log.LogService;

/**
 * Quit button handler.
 */
public class QuitHandler
{
  @Inject
  @Preference(nodePath = "synetia.application", value = "synetia.ui.general.promptonexit")
  private Boolean prompOnExit;
  @Inject
  private IConnectionManager connectionManager;
  @Inject
  private LogService logger;
  @Inject
  private EPartService partService;

  @Inject
  private MApplication application;

  @Execute
  public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, IWorkbench workbench)
  {
    // A missing preference (null) counts as true, so the prompt is shown by default.
    if (prompOnExit == null || prompOnExit)
    {
      // The active context is captured before the dialog opens so it can be restored afterwards,
      // whether or not the user confirms.
      IEclipseContext activeContext = application.getContext().getActiveChild();

      boolean confirm = MessageDialog.openConfirm(shell, Messages.ui_handler_close_exit_title,
          Messages.ui_handler_close_exit_prompt);

      activeContext.setParent(application.getContext());
      activeContext.activateBranch();

      if (confirm)
      {
        close(workbench, shell);
      }
    }
    else
    {
      close(workbench, shell);
    }
  }

  private void close(IWorkbench workbench, Shell shell)
  {
    logger.log(LogService.LOG_DEBUG, "Closing application");

    IEclipseContext activeContext = application.getContext().getActiveChild();

    if (arePartsDirty())
    {
      // Button 0 (Ignore) returns Window.OK and lets the close go on without saving. Cancel (1) is
      // the default button, and any other result, such as closing the dialog, stops here.
      MessageDialog dialog = new MessageDialog(shell, Messages.ui_handler_close_save_title, null, Messages.ui_handler_close_save_prompt,
          MessageDialog.QUESTION, new String[] { Messages.common_ignore, Messages.common_cancel }, 1);
      int result = dialog.open();

      activeContext.setParent(application.getContext());
      activeContext.activateBranch();

      if (result != Window.OK)
      {
        return;
      }
    }

    // Editors and temporary views are hidden with force set to true, which removes them instead of
    // only hiding them.
    Collection<MPart> openParts = partService.getParts();
    for (MPart part : openParts)
    {
      if (part.getProperties().containsKey("synetia.editor")) //$NON-NLS-1$
      {
        partService.hidePart(part, true);
      }
      else if (part.getProperties().containsKey("synetia.view.temporary")) //$NON-NLS-1$
      {
        // close temporary views
        partService.hidePart(part, true);
      }
    }

    // Keep-alive jobs are cancelled before each disconnect. A failed disconnect is logged and does
    // not stop the other connections or the close.
    for (IConnection connection : connectionManager.list())
    {
      if (connection.isConnected())
      {
        cancelKeepAliveJob(connection);
        try
        {
          connection.disconnect();
        }
        catch (Exception e)
        {
          logger.log(LogService.LOG_ERROR, "Could not disconnect connection " + connection.getName() + ". Cause: " + e.getMessage());
        }
      }
    }

    // wait for jobs to finish, just in case...
    List<Job> jobs = new LinkedList<>();
    // The connection name is used as the job family, so only jobs belonging to that family are
    // collected.
    for (IConnection connection : connectionManager.list())
    {
      jobs.addAll(Arrays.asList(Job.getJobManager().find(connection.getName())));
    }

    // Polls once a second until none of the collected jobs is running or waiting. Jobs created
    // after this list was built are not watched, and an interrupted sleep just continues the loop.
    boolean isAnyJobRunning = true;
    while (isAnyJobRunning)
    {
      isAnyJobRunning = false;

      for (Job job : jobs)
      {
        if (job.getState() == Job.RUNNING || job.getState() == Job.WAITING)
        {
          isAnyJobRunning = true;
        }
      }

      if (isAnyJobRunning)
      {
        try
        {
          Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
          // ignore
        }
      }
    }

    workbench.close();
  }

  /**
   * Cancels the first job of the connection's family whose function property is keep.alive. It
   * also interrupts that job's thread, so a keep-alive job that is sleeping or blocked stops
   * promptly.
   */
  private void cancelKeepAliveJob(IConnection connection)
  {
    logger.log(LogService.LOG_DEBUG, "Canceling keep alive jobs for " + connection.getName());
    Job[] jobs = Job.getJobManager().find(connection.getName());

    QualifiedName qualifiedName = new QualifiedName("synetia://synetia.services.alive", "function");
    for (Job job : jobs)
    {
      Object jobFunction = job.getProperty(qualifiedName);
      boolean isKeepAliveJob = "keep.alive".equals(jobFunction);

      if (isKeepAliveJob)
      {
        job.cancel();
        // a job that is not running has no thread
        Thread jobThread = job.getThread();
        if (jobThread != null)
        {
          jobThread.interrupt();
        }
        break;
      }
    }
  }

  /**
   * Without an injected part service, no parts count as dirty.
   */
  public boolean arePartsDirty()
  {
    if (partService != null)
    {
      return !partService.getDirtyParts().isEmpty();
    }
    else
    {
      return false;
    }
  }

}
