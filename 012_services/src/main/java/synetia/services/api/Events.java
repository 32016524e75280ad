/*
 * Topic strings for events posted on the OSGi event bus, including the last-used-connection
 * change.
 */
package synetia.services.api;

public class Events {

	public static final String CONNECTION_USED = "synetia/service/connection_used";
	public static final String LAST_USED_CONNECTION_CHANGED = "synetia/services/last_used_connection";
	public static final String OBJECT_DESCRIPTION_LOADED = "synetia/ui/loader/description/loaded";
}
