/*
 * Debug option keys for the RPG editor bundle: each constant holds its path, fullOption prefixes
 * that path with the bundle's symbolic name, and debug is the master switch.
 */
package synetia.ui.editor.rpg.debug;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Debug options of the RPG editor bundle.
 */
public enum Option implements synetia.common.debug.Option {

	debug("/debug"),
		editors("/debug/editors");

	private String fOption;

	private Bundle fBundle = FrameworkUtil.getBundle(this.getClass());

	private Option(String pOption) {
		fOption = pOption;
	}

	public String option() {
		return fOption;
	}

	public String fullOption() {
		return getBundle().getSymbolicName() + option();
	}

	public Bundle getBundle() {
		return fBundle;
	}

	public Option getMasterSwitch() {
		return Option.debug;
	}
}
