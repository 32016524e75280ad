package synetia.ui.pref.api;

/**
 * Holds the topic names used on the event broker for preference notifications.
 */
public class Events
{
	/**
	 * Event containing the {@link IPreferencesService}
	 */
	public static final String PREFERENCES_UPDATE = "synetia/preferences/update";
}
