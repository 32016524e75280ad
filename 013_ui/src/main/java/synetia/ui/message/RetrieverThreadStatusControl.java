/*
 * Shows whether a message retriever is running for one job on one connection, as an icon and
 * tooltip on a centered label. The constructor builds the label in the inactive state, and the
 * post-construct step then takes the part's own object as the info provider. The two event
 * handlers flip the label between the active and inactive images when a start or stop event names
 * the same job and connection.
 */
package synetia.ui.message;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import synetia.i18n.Messages;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.osgi.service.event.Event;

public class RetrieverThreadStatusControl {

    /**
     * Injected after construction; the constructor uses its own image pool argument, because field
     * injection has not happened yet at that point.
     */
    @Inject
    private IResourcePool imagePool;
    private CLabel label;
    private MessageRetrievalInfoProvider infoProvider;

    @Inject
    public RetrieverThreadStatusControl(Composite parent, IResourcePool imagePool) {
        parent.setLayout(new FillLayout(SWT.HORIZONTAL));
        label = new CLabel(parent, SWT.CENTER);
        // Every control starts out as inactive until a start event arrives for its job.
        label.setImage(imagePool.getImageUnchecked("IMAGE_JOBS_DISABLED"));
        label.setToolTipText(Messages.common_notactive);
    }

    @PostConstruct
    private void postConstruct(MPart part) {
    	// The part's contribution object must implement MessageRetrievalInfoProvider, or this cast
    	// fails; both handlers rely on this field being set.
    	infoProvider = (MessageRetrievalInfoProvider) part.getObject();
    }
    
    @Inject @Optional
    public void notifiedThreadStart(@UIEventTopic("synetia/ui/message/thread/start") Event event) {
    	// Events carry the job and connection as strings, so both sides are compared by job
    	// toString and connection name; events for other jobs are ignored, and a disposed label is
    	// left untouched.
    	if (infoProvider.getJob().toString().equals(event.getProperty("job")) && infoProvider.getConnection().getName().equals(event.getProperty("connection")) && !label.isDisposed()) {
    		label.setImage(imagePool.getImageUnchecked("IMAGE_JOBS"));
    		label.setToolTipText(Messages.common_active);
    		label.update();
    	}
    }

    @Inject @Optional
    public void notifiedThreadStop(@UIEventTopic("synetia/ui/message/thread/stop") Event event) {
    	// Same filter as the start handler, so a stop event for another job's retriever never
    	// resets this label.
    	if (infoProvider.getJob().toString().equals(event.getProperty("job")) && infoProvider.getConnection().getName().equals(event.getProperty("connection")) && !label.isDisposed()) {
    		label.setImage(imagePool.getImageUnchecked("IMAGE_JOBS_DISABLED"));
    		label.setToolTipText(Messages.common_notactive);
    		label.update();
    	}
    }

}
