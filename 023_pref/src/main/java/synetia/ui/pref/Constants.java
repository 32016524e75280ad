/*
 * An empty public class in this package, declaring no fields or methods.
 */
package synetia.ui.pref;

public class Constants {
}
