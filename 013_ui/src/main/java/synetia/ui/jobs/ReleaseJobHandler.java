/*
 * Releases held IBM i jobs: test admits only held jobs, performAction releases them, and failed
 * logs the error and shows a notification.
 */
package synetia.ui.jobs;

import com.ibm.as400.access.Job;

import synetia.i18n.Messages;
import synetia.notifications.Notifier;

public class ReleaseJobHandler extends JobHandler {

    @Override
    protected boolean test(Job job) throws Exception {
        // An active job counts as held when its active status is HLD, a queued job when its queue
        // status is HLD; every other status returns false.
        if (job.getStatus().equals("*ACTIVE")) {
            return job.getStringValue(Job.ACTIVE_JOB_STATUS).equals("HLD");
        } else if (job.getStatus().equals("*JOBQ")) {
            return job.getStringValue(Job.JOB_QUEUE_STATUS).equals("HLD");
        }

        return false;
    }

    @Override
    protected void performAction(Job job) throws Exception {
        job.release();
    }

    @Override
    protected void failed(Job job, Exception e) {
        getDebug().error("Could not release job " + job.toString(), e);
        Notifier.error(Messages.ui_jobs_release, String.format(Messages.ui_jobs_error_release, job.toString()));
    }
}
