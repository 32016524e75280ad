/*
 * Root object that XStream writes and reads, wrapping the saved request list.
 */
package synetia.ui.rest;

import java.util.ArrayList;
import java.util.List;

public class PersistenceData
{
    public List<HttpRequest> requests = new ArrayList<HttpRequest>();
}
