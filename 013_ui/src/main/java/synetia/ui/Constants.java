package synetia.ui;

import synetia.common.debug.Debug;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;

/**
 * Here the constants of the UI plugin are defined.
 */
public class Constants {

	/**
	 * Plugin id of this plugin.
	 */
	public static final String PLUGIN_ID = "synetia.ui";

	/**
	 * Preference node (instance scope) holding the remote explorer filters, one JSON string per
	 * filter name.
	 */
	public static final String FILTER_NODE = PLUGIN_ID + ".filters";

	/**
	 * Logger shared by the classes of this plugin.
	 */
	public static final Debug LOG = Debug.getInstance();

	/**
	 * Version of this plugin, compared with the version published on the web. Outside a running
	 * framework the bundle is unknown and the empty version 0.0.0 is used.
	 */
	public static final Version VERSION = bundleVersion();

	/**
	 * FrameworkUtil.getBundle returns null when the class was not loaded by a bundle, as in plain
	 * unit tests.
	 */
	private static Version bundleVersion() {
		Bundle bundle = FrameworkUtil.getBundle(Constants.class);
		return bundle == null ? Version.emptyVersion : bundle.getVersion();
	}
}
