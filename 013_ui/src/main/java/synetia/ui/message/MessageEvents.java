/*
 * Event topic strings for starting and stopping the message thread.
 */
package synetia.ui.message;

public class MessageEvents {
    public static final String START = "synetia/ui/message/thread/start"; //$NON-NLS-1$
    public static final String STOP = "synetia/ui/message/thread/stop"; //$NON-NLS-1$
}
