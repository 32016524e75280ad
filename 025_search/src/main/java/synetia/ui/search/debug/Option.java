/*
 * Debug options for this bundle. Each constant holds an option path, fullOption prefixes it with
 * the symbolic name of the bundle that loaded the enum, and debug is the master switch.
 */
package synetia.ui.search.debug;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public enum Option implements synetia.common.debug.Option {
	debug("/debug"),
	search("/debug/search");

	private String fOption;
	private Bundle fBundle;
	
	private Option(String pOption) {
		fOption= pOption;
		fBundle= FrameworkUtil.getBundle(getClass());
	}

	@Override
	public String option() {
		return fOption;
	}
	
	@Override
	public String fullOption() {
		return getBundle().getSymbolicName() + option();
	}

	public Bundle getBundle() {
		return fBundle;
	}

	@Override
	public Option getMasterSwitch() {
		return Option.debug;
	}
}
