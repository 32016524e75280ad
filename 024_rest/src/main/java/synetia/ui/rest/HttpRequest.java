/*
 * A plain mutable bean for one REST request. The header and parameter maps are returned as they
 * are, so callers can change them. equals and hashCode leave out id, so two requests with
 * different ids but the same content compare equal; the persistence test relies on this when a
 * repeated request replaces the older one.
 */
package synetia.ui.rest;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One request of the REST client: method, endpoint, headers, query parameters and body. Stored in
 * requests.xml; two requests are equal when they would send the same thing, whatever their id.
 */
public class HttpRequest
{
    private String id;
    private String method;
    private String endpoint;
    /**
     * LinkedHashMap keeps the order in which headers were added for iteration and toString, such
     * as "{Accept=application/json}". Map equality ignores that order.
     */
    private Map<String, String> headers = new LinkedHashMap<String, String>();
    /**
     * Adding a name that is already present replaces its value.
     */
    private Map<String, String> parameters = new LinkedHashMap<String, String>();
    private String body;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getMethod()
    {
        return method;
    }

    public void setMethod(String method)
    {
        this.method = method;
    }

    public String getEndpoint()
    {
        return endpoint;
    }

    public void setEndpoint(String endpoint)
    {
        this.endpoint = endpoint;
    }

    public Map<String, String> getHeaders()
    {
        return headers;
    }

    public void addHeader(String name, String value)
    {
        headers.put(name, value);
    }

    public Map<String, String> getParameters()
    {
        return parameters;
    }

    public void addParameter(String name, String value)
    {
        parameters.put(name, value);
    }

    public String getBody()
    {
        return body;
    }

    public void setBody(String body)
    {
        this.body = body;
    }

    @Override
    public boolean equals(Object obj)
    {
        // instanceof also returns false for null, and an instance of a subclass can still compare
        // equal.
        if (!(obj instanceof HttpRequest))
        {
            return false;
        }
        HttpRequest other = (HttpRequest) obj;
        return Objects.equals(method, other.method) && Objects.equals(endpoint, other.endpoint)
                && Objects.equals(headers, other.headers) && Objects.equals(parameters, other.parameters)
                && Objects.equals(body, other.body);
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals, without id, so equal requests get the same hash.
        return Objects.hash(method, endpoint, headers, parameters, body);
    }
}
