/*
 * Supplies the last message key, connection and job for retrieval.
 */
package synetia.ui.message;

import com.ibm.as400.access.Job;

import synetia.common.model.IConnection;

public interface MessageRetrievalInfoProvider {
    byte[] getLastMessageKey();
    IConnection getConnection();
    Job getJob();
}
