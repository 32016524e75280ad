/*
 * Keeps recently used requests in memory and mirrors them to requests.xml in the bundle's state
 * location using XStream with a StAX driver. activate must run before get, list or persist,
 * because it sets both the file and the in-memory list. Adding a single request moves it to the
 * front and trims the list to MAX_REQUESTS. Every change rewrites the whole file from the
 * in-memory list.
 */
package synetia.ui.rest;

import com.thoughtworks.xstream.io.xml.StaxDriver;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import synetia.extra.xstream.XStream;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class RequestPersistence
{
    private static final int MAX_REQUESTS = 10; // The max number of persisted requests.
    private File requestFile;
    private List<HttpRequest> requests;

    public void activate()
    {
        final Bundle bundle = Platform.getBundle("synetia.ui.rest");
        this.requestFile = Platform.getStateLocation(bundle).append("requests.xml").toFile();
        // With no file yet, loading starts from an empty list.
        this.requests = load();
    }

    private List<HttpRequest> load()
    {
        if (this.requestFile.exists())
        {
            final XStream xstream = new XStream(createSerializationDriverInstance());
            // Uses this class's class loader so that XStream can resolve the bundle's types when
            // deserializing.
            xstream.setClassLoader(getClass().getClassLoader());
            final PersistenceData data = (PersistenceData) xstream.fromXML(this.requestFile);
            return data.requests;
        }
        else
        {
            return new ArrayList<HttpRequest>();
        }
    }

    public HttpRequest get(String id)
    {
        for (final HttpRequest request : this.requests)
        {
            if (request.getId().equals(id))
            {
                return request;
            }
        }
        return null;
    }

    /**
     * Returns a copy, so callers cannot change the stored list.
     */
    public List<HttpRequest> list()
    {
        return new ArrayList<HttpRequest>(this.requests);
    }
    
    public void persist(List<HttpRequest> requests) throws Exception
    {
        // Replaces the whole list; unlike persist(HttpRequest), it applies no size cap.
        this.requests.clear();
        this.requests.addAll(requests);
        persist();
    }

    private void persist() throws Exception
    {
        final PersistenceData data = new PersistenceData();
        data.requests = new ArrayList<HttpRequest>(this.requests);

        if (!this.requestFile.getParentFile().exists())
        {
            this.requestFile.getParentFile().mkdirs();
        }
        // The old file is removed and recreated, then overwritten completely with the current
        // list.
        this.requestFile.delete();
        this.requestFile.createNewFile();

        try (FileWriter writer = new FileWriter(this.requestFile))
        {
            final XStream xstream = new XStream(createSerializationDriverInstance());
            xstream.setClassLoader(getClass().getClassLoader());
            xstream.toXML(data, writer);
        }
    }

    public void persist(HttpRequest request) throws Exception
    {
        // Removing first, by equals, keeps a re-executed request from appearing twice and moves it
        // to the front. For example, ten stored plus one new gives eleven, and the oldest at index
        // 10 is dropped.
        this.requests.remove(request);
        this.requests.add(0, request);
        if (this.requests.size() > MAX_REQUESTS)
        {
            this.requests.remove(this.requests.size() - 1);
        }
        persist();
    }

    private StaxDriver createSerializationDriverInstance()
    {
        return new StaxDriver();
    }

}
