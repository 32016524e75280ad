package synetia.ui.pref.api;

/**
 * A {@link PasswordPreference} provides the user with an input field that allows
 * to enter a String that will be hidden.
 */
public class PasswordPreference extends Preference {
}
