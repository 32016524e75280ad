/*
 * Preference keys for log level and scope, with the value choices the settings page offers.
 */
package synetia.log.pref;

/**
 * Contains constants for this plugin bundle.
 *
 */
public class PreferenceConstants {

  public static final String PREF_LOG_LEVEL = "synetia.log.level";
  public static final String PREF_SCOPE = "synetia.log.scope";

  enum Scope {
      all,application
  }

  enum Level {
      debug,info,warn,error
  }

}
