/*
 * Status-bar label that shows what the background job-list thread is doing. It subscribes to the
 * thread's ended, running and sleeping topics and switches the label's icon and tooltip for each
 * one. It starts in the ended state until the first event arrives.
 */
package synetia.ui.jobs;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import synetia.i18n.Messages;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class JobStatusControl implements EventHandler {

  @Inject private IResourcePool imagePool;
  @Inject private IEventBroker eventBroker;

  private CLabel label;

  @Inject
  public JobStatusControl(Composite parent) {
    // The parent is only available as a constructor argument, while the injected fields are set
    // after construction, so subscribing is deferred to postConstruct.
    label = new CLabel(parent, SWT.CENTER);
  }

  @PostConstruct
  private void postConstruct() {
    eventBroker.subscribe("synetia/ui/jobs/thread/ended", this);
    eventBroker.subscribe("synetia/ui/jobs/thread/running", this);
    eventBroker.subscribe("synetia/ui/jobs/thread/sleeping", this);

    // at startup make sure the job status is shown as disabled
    setEnded();
  }

  public void dispose() {
    if (!label.isDisposed())
      label.dispose();

    // Removes this handler from all three topics at once.
    eventBroker.unsubscribe(this);
  }

  public void setLayoutData(Object data) {
    label.setLayoutData(data);
  }

  public Control getControl() {
    return label;
  }

  @Override
  public void handleEvent(Event event) {
    // Topics other than these three are ignored.
    if (event.getTopic().equals("synetia/ui/jobs/thread/ended")) {
      setEnded();
    } else if (event.getTopic().equals("synetia/ui/jobs/thread/running")) {
      setRunning();
    } else if (event.getTopic().equals("synetia/ui/jobs/thread/sleeping")) {
      setSleeping();
    }
  }

  private void setRunning() {
    // Events can still arrive after the label has been disposed, so every state setter checks it
    // first; update forces an immediate repaint.
    if (!label.isDisposed()) {
      label.setImage(imagePool.getImageUnchecked("IMAGE_JOBS"));
      label.setToolTipText(Messages.ui_jobs_widget_running);
      label.update();
    }
  }

  private void setSleeping() {
    if (!label.isDisposed()) {
      label.setImage(imagePool.getImageUnchecked("IMAGE_SLEEP"));
      label.setToolTipText(Messages.ui_jobs_widget_sleeping);
      label.update();
    }
  }

  private void setEnded() {
    if (!label.isDisposed()) {
      label.setImage(imagePool.getImageUnchecked("IMAGE_JOBS_DISABLED"));
      label.setToolTipText(Messages.ui_jobs_widget_ended);
      label.update();
    }
  }
}
