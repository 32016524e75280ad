/*
 * Ends the selected host jobs after a confirmation prompt by handing the selection to JobHandler's
 * execute. It overrides three JobHandler hooks: test excludes jobs whose status is *OUTQ,
 * performAction schedules an EndJob in the background, and failed logs the error.
 */
package synetia.ui.jobs;

import com.ibm.as400.access.Job;

import jakarta.inject.Named;

import synetia.i18n.Messages;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;

public class EndJobHandler extends JobHandler
{
   @Execute
   public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, @Named(IServiceConstants.ACTIVE_SELECTION) IStructuredSelection selection)
   {
      if (!MessageDialog.openConfirm(shell, Messages.ui_jobs_end_confirm_title, Messages.ui_jobs_end_confirm))
      {
         return;
      }

      super.execute(selection);
   }

   @Override
   protected boolean test(com.ibm.as400.access.Job pJob) throws Exception
   {
      return !pJob.getStatus().equals("*OUTQ");
   }

   @Override
   protected void performAction(com.ibm.as400.access.Job pJob) throws Exception
   {
      // The timeout is read from the application preferences under synetia.ui.jobs.endjob.timeout,
      // with 30 passed as the default.
      int timeout = getApplicationPreferences().getInt("synetia.ui.jobs.endjob.timeout", 30);

      new EndJob(pJob, timeout, getDebug()).schedule();
   }

   @Override
   protected void failed(Job pJob, Exception e)
   {
      getDebug().error("Could not determine job status for job " + pJob.toString(), e);
   }
}
