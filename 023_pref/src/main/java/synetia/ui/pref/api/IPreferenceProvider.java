/*
 * Declares no methods, so it serves only as a marker type.
 */
package synetia.ui.pref.api;

public interface IPreferenceProvider
{
}
