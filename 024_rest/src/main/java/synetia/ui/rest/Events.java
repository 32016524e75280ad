/*
 * Event topic strings shared across the REST UI; publishers and subscribers match only on these
 * exact values.
 */
package synetia.ui.rest;

public class Events
{
	
	public static final String SELECT_REQUEST = "synetia/ui/rest/request/select";
	
	public static final String CLEAR_FORM = "synetia/ui/rest/clear";
	
	public static final String RETURN_RESPONSE = "synetia/ui/rest/response";
	
	public static final String RETURN_ERROR = "synetia/ui/rest/error";
	
}
