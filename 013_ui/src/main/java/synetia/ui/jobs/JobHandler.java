/*
 * Base class for Eclipse 4 command handlers that act on the jobs in the active selection. A
 * subclass decides through test which selected jobs qualify, performs the action in performAction
 * and reports a failure in failed. The handler is enabled when at least one selected job passes
 * test; execute runs the action on each such job, reloads the job's data, and posts the jobs that
 * succeeded on the "job/changed" topic.
 */
package synetia.ui.jobs;

import com.ibm.as400.access.Job;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.List;

import synetia.common.debug.Debug;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.viewers.IStructuredSelection;

public abstract class JobHandler {

  private Debug logger = Debug.getInstance();

  @Inject
  private IEventBroker broker;

  @Inject
  @Preference(nodePath = "synetia.application")
  private IEclipsePreferences applicationPreferences;

  @CanExecute
  public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) IStructuredSelection selection) {
    if (selection != null && (!selection.isEmpty())) {
      if (getValidJobs(selection).size() > 0)
        return true;
      else
        return false;
    } else {
      return false;
    }
  }

  private List<Job> getValidJobs(IStructuredSelection selection) {
    List<Job> result = new ArrayList<Job>();

    try {
      // Elements that are not Job objects are skipped. The try wraps the whole loop, so an
      // exception thrown by test ends the scan and keeps only the jobs accepted before it.
      for (Object object : selection.toList()) {
        Job job;

        if (object instanceof Job) {
          job = (Job) object;
          if (test(job))
            result.add(job);
        }
      }
    } catch (Exception e) {
    }

    return result;
  }

  protected abstract boolean test(Job job) throws Exception;

  protected abstract void performAction(Job job) throws Exception;

  protected abstract void failed(Job job, Exception e);

  public IEclipsePreferences getApplicationPreferences() {
    return applicationPreferences;
  }

  public Debug getDebug() {
    return logger;
  }

  @Execute
  public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) IStructuredSelection selection) {
    List<Job> payload = new ArrayList<Job>();

    for (Job job : getValidJobs(selection)) {
      try {
        performAction(job);
        // Reloads the job's data after the action, so the listeners receive its current state.
        job.loadInformation();
        payload.add(job);
      } catch (Exception e) {
        // A failure on one job does not stop the others, and the failed job is left out of the
        // payload.
        failed(job, e);
      }
    }

    // The event is posted only if at least one job succeeded; IEventBroker.post delivers it
    // asynchronously.
    if (payload.size() > 0)
      broker.post("synetia/ui/jobs/job/changed", payload.toArray(new Job[0]));
  }
}
