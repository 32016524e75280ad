/*
 * Holds the event topic strings for the job thread's running, sleeping and ended states.
 */
package synetia.ui.jobs;

public class JobEvents
{
   public static final String JOB_THREAD_RUNNING = "synetia/ui/jobs/thread/running"; //$NON-NLS-1$
   public static final String JOB_THREAD_SLEEPING = "synetia/ui/jobs/thread/sleeping"; //$NON-NLS-1$

   public static final String JOB_THREAD_ENDED = "synetia/ui/jobs/thread/ended"; //$NON-NLS-1$
}
