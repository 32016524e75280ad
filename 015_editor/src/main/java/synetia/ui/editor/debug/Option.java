package synetia.ui.editor.debug;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Debug constants.
 *
 */
public enum Option implements synetia.common.debug.Option {

	/**
	 * Master switch for all debug options in this bundle.
	 */
	debug("/debug"),
	/**
	 * Switch for logging editor messages.
	 */
	editors("/debug/editors"),
	/**
	 * Switch for logging module loading messages.
	 */
	loading("/debug/loading"),
	/**
	 * Switch for logging module saving messages.
	 */
	saving("/debug/saving");
	/** option */
	private String fOption;
	/** resolved bundle */
	private Bundle fBundle;
	
	private Option(String pOption) {
		// Every constant resolves the bundle of this enum's class, so all options share one bundle
		// and fullOption prefixes them with its symbolic name.
		fBundle = FrameworkUtil.getBundle(getClass());
		fOption = pOption;
	}
	
	@Override
	public String option() {
		return fOption;
	}
	
	@Override
	public String fullOption() {
		// Example: a bundle named "a.b" with option "/debug/editors" gives "a.b/debug/editors".
		return getBundle().getSymbolicName() + option();
	}
	
	@Override
	public Bundle getBundle() {
		return fBundle;
	}
	
	@Override
	public Option getMasterSwitch() {
		// All options, including debug itself, report debug as their master switch.
		return debug;
	}
	
}
