/*
 * Polls a job's log on a background thread and publishes each batch through the event broker. Each
 * pass asks the info provider for the last message key, then runs a MessagesLoader synchronously
 * on this thread with a fresh list. It then sends that list along with the job and connection
 * names on the topic "synetia/ui/jobs/messages/retrieved" and sleeps for the configured number of
 * seconds. end() stops the loop, and any exception thrown inside the loop also ends the thread
 * after it is logged.
 */
package synetia.ui.message;

import com.ibm.as400.access.Job;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import synetia.common.model.IConnection;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.log.LogService;

public class MessageRetrieverThread extends Thread {
    @Inject
    private LogService logger;
    
    @Inject
    private IEventBroker eventBroker;
    
    @Inject
    private IConnection connection;
    
    @Inject
    private Job job;
    
    @Inject
    private MessageRetrievalInfoProvider infoProvider;
    
    @Inject
    @Named("retrieval.interval")
    private Integer retrievalInterval = 10;
    
    /**
     * Checked once per pass; end() clears it.
     */
    private boolean running = true;
    
    public MessageRetrieverThread() {
        setName("MessageRetriever"); //$NON-NLS-1$
    }
    
    @Override
    public void run() {
        try {
            while(running) {
                List<JobLogMessage> messages = new ArrayList<>();
                // The key is fetched anew on every pass, so the provider decides where each
                // retrieval resumes.
                byte[] lastMessageKey = infoProvider.getLastMessageKey();
                MessagesLoader messagesLoader = new MessagesLoader(
                        messages, 
                        connection,
                        job, 
                        lastMessageKey);
                // run() is called directly, so loading happens on this thread and the list is
                // filled before it is published.
                messagesLoader.run();
                
                Map<String,Object> data = new HashMap<>();
                data.put("job", job.toString()); //$NON-NLS-1$
                data.put("connection", connection.getName()); //$NON-NLS-1$
                data.put("messages", messages); //$NON-NLS-1$
                // send delivers the event synchronously, so handlers run before this thread goes
                // to sleep.
                eventBroker.send("synetia/ui/jobs/messages/retrieved", data); //$NON-NLS-1$
                try {
                    sleep(retrievalInterval*1000);
                } catch(InterruptedException e) {
                    // An interrupt only cuts the sleep short; the loop continues unless running
                    // has been cleared.
                    logger.log(LogService.LOG_INFO, "MessageRetriever thread interrupted."); //$NON-NLS-1$
                }
            }
        } catch(Exception e) {
            // Reaching here ends the thread for good, and polling does not restart.
            logger.log(LogService.LOG_ERROR, "Error fetching messages for job " + job.toString(), e); //$NON-NLS-1$
        }
    }
    
    public void end() {
        // The flag is cleared before interrupting, so the woken loop sees it false and exits.
        running = false;
        interrupt();
    }
}
