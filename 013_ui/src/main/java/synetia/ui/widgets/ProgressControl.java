/*
 * Shows an animated label naming a running user job, driven by the platform job manager. The
 * constructor registers the instance as a listener for all job changes. A running event appends
 * the job name to a first-in-first-out queue and a done event removes it, and each then calls
 * updateUi. updateUi hides the label on the UI thread when the queue is empty, or shows the name
 * at its head. setLogger and setUiSync must be called before the first non-system job event, and
 * dispose removes the listener.
 */
package synetia.ui.widgets;

import java.util.LinkedList;
import java.util.Queue;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.osgi.service.log.LogService;

public class ProgressControl implements IJobChangeListener {
	/**
	 * Holds the names of non-system jobs currently running, oldest first. Two jobs with the same
	 * name add two entries, and each done event removes one of them.
	 */
	private Queue<String> queue = new LinkedList<String>();
	private GifCLabel label;
	private LogService logger;
	private UISynchronize uiSync;

	public ProgressControl(Composite parent, int style) {
		label = new GifCLabel(parent, style);
		label.setVisible(false);
		// The GIF is read from the classpath root. The label stays hidden until a job is running.
		label.setGifImage(this.getClass().getResourceAsStream("/icons/progress.gif"));
		// Every job in the platform reaches done and running from here on, until dispose
		// unregisters this listener.
		Job.getJobManager().addJobChangeListener(this);
	}
	
	public void dispose() {
		Job.getJobManager().removeJobChangeListener(this);
	}

	@Override
	public void done(IJobChangeEvent event) {
		// System jobs are skipped so that only user-visible work is shown.
		if (event.getJob().isSystem())
			return;
		
		logger.log(LogService.LOG_DEBUG, "Event job change (done): " + event.getJob().getName());
		// Removes the first entry equal to the name. If the job started before registration there
		// is nothing to remove, but the label is still refreshed.
		queue.remove(event.getJob().getName());
		updateUi();
	}

	@Override
	public void running(IJobChangeEvent event) {
		if (event.getJob().isSystem())
			return;
		logger.log(LogService.LOG_DEBUG, "Event job change (start): " + event.getJob().getName());
		queue.add(event.getJob().getName());
		updateUi();
	}

	@Override
	public void scheduled(IJobChangeEvent event) {

	}

	@Override
	public void sleeping(IJobChangeEvent event) {

	}

	@Override
	public void aboutToRun(IJobChangeEvent event) {

	}

	@Override
	public void awake(IJobChangeEvent event) {

	}

	public void setLayoutData(Object data) {
		label.setLayoutData(data);
	}

	public Control getControl() {
		return label;
	}

	public void updateUi() {
		logger.log(LogService.LOG_DEBUG, "Task queue size " + queue.size());

		if (getControl().isDisposed() || getControl().getDisplay().isDisposed()) {
			return;
		}

		// syncExec blocks the caller until the label is updated. For example, if jobs A and B
		// start in that order, the label shows A; when A is done it shows B; when B is done it is
		// hidden.
		getUiSync().syncExec(new Runnable() {
			@Override
			public void run() {
				if (queue.isEmpty()) {
					label.setVisible(false);
				} else {
					// Disposal is checked again because the label can be disposed after the
					// earlier check but before this runnable runs.
					if (label.isDisposed())
						return;
					label.setVisible(true);
					label.setText(queue.peek());
					logger.log(LogService.LOG_DEBUG, "Showing task: " + queue.peek());
				}
			}
		});
	}

	public UISynchronize getUiSync() {
		return uiSync;
	}

	public void setUiSync(UISynchronize uiSync) {
		this.uiSync = uiSync;
	}

	public LogService getLogger() {
		return logger;
	}

	public void setLogger(LogService logger) {
		this.logger = logger;
	}
}
