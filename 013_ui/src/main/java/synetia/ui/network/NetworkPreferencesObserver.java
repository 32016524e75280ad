/*
 * Copies the SOCKS proxy settings from Eclipse preferences into the JVM system properties used for
 * SMTP mail connections. setPreferences registers this object as a change listener on the given
 * node and then applies the current values once.
 */
package synetia.ui.network;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class NetworkPreferencesObserver implements IEclipsePreferences.IPreferenceChangeListener {

	public void setPreferences(IEclipsePreferences preferences) {
		preferences.addPreferenceChangeListener(this);
		setMailSocksProxySettings(preferences);
	}

	private void setMailSocksProxySettings(IEclipsePreferences preferences) {
		boolean socksProxyEnabled = preferences.getBoolean("synetia.ui.general.network.socks.proxy", false);
		// When the proxy flag is off, nothing is written, so any mail SOCKS properties set earlier
		// stay as they were.
		if (socksProxyEnabled) {
			String host = preferences.get("synetia.ui.general.network.socks.proxy.host", "localhost");
			Integer port = preferences.getInt("synetia.ui.general.network.socks.proxy.port", 1080);
			System.setProperty("mail.smtp.socks.host", host);
			System.setProperty("mail.smtp.socks.port", port.toString());
		}
	}

	@Override
	public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
		
	}

}
