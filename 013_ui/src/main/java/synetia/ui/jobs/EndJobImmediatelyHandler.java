/*
 * Keeps EndJobHandler's confirmation and checks but schedules EndJob with timeout 0 instead of the
 * preference value.
 */
package synetia.ui.jobs;

import com.ibm.as400.access.Job;

public class EndJobImmediatelyHandler extends EndJobHandler
{
   private static final int IMMED = 0;

   @Override
   protected void performAction(Job pJob) throws Exception
   {
      new EndJob(pJob, IMMED, getDebug()).schedule();
   }
}
