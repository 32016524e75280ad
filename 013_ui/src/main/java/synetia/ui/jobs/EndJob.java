/*
 * Background Eclipse job that ends one host job, passing the given timeout to its end method. A
 * failure is logged through the supplied Debug logger and returned as an ERROR status that carries
 * the exception; otherwise the job reports OK.
 */
package synetia.ui.jobs;

import java.text.MessageFormat;

import synetia.common.debug.Debug;
import synetia.i18n.Messages;
import synetia.ui.Constants;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class EndJob extends Job
{
   private com.ibm.as400.access.Job job;
   private int timeout;
   private Debug logger;

   public EndJob(com.ibm.as400.access.Job job, int timeout, Debug logger)
   {
      // The job's display name joins the localized end title and the host job's string form.
      super(Messages.ui_jobs_end_title + " " + job.toString()); //$NON-NLS-1$

      this.job = job;
      this.timeout = timeout;
      this.logger = logger;
   }

   @Override
   protected IStatus run(IProgressMonitor monitor)
   {
      try
      {
         this.job.end(this.timeout);
      }
      catch (Exception e)
      {
         this.logger.error("Could not end job " + this.job.toString(), e);

         return new Status(IStatus.ERROR, //
               Constants.PLUGIN_ID, //
               MessageFormat.format("The job {0} could not be ended.", this.job.toString()), e);
      }

      return org.eclipse.core.runtime.Status.OK_STATUS;
   }
}
