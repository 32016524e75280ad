/*
 * Supplies the JobHandler hooks for holding host jobs. test admits only active or job-queue jobs
 * that are not already held, performAction holds the job, and failed logs the error and shows an
 * error notification.
 */
package synetia.ui.jobs;

import com.ibm.as400.access.Job;

import synetia.i18n.Messages;
import synetia.notifications.Notifier;

public class HoldJobHandler extends JobHandler
{
   @Override
   protected boolean test(Job job) throws Exception
   {
      if (job.getStatus().equals("*ACTIVE"))
      {
         // Active job status attribute
         return !(job.getStringValue(Job.ACTIVE_JOB_STATUS).equals("HLD"));
      }
      else if (job.getStatus().equals("*JOBQ"))
      {
         // Job queue status attribute
         return !(job.getStringValue(Job.JOB_QUEUE_STATUS).equals("HLD"));
      }

      // A job with any other overall status, for example *OUTQ, never qualifies.
      return false;
   }

   @Override
   protected void performAction(Job job) throws Exception
   {
      job.hold(false);
   }

   @Override
   protected void failed(Job job, Exception e)
   {
      getDebug().error("Could not hold job " + job.toString(), e);
      // The notification appends the exception message on a new line after the localized text.
      Notifier.error(Messages.ui_jobs_hold_title, String.format(Messages.ui_jobs_hold, job.toString()) + System.lineSeparator() + e.getMessage());
   }
}
