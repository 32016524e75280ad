/*
 * Lists debug option keys as slash paths; fullOption prefixes each with the symbolic name of the
 * bundle that loaded this enum, and every constant names debug as its master switch.
 */
package synetia.services.debug;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public enum Option implements synetia.common.debug.Option {
	debug("/debug"), //$NON-NLS-1$
	general("/debug/general"), //$NON-NLS-1$
	prefs("/debug/preferences"), //$NON-NLS-1$
	conn("/debug/connection"), //$NON-NLS-1$
	keepAlive("/debug/keepAlive"), //$NON-NLS-1$
	locking("/debug/locking"), //$NON-NLS-1$
	loading("/debug/loading"); //$NON-NLS-1$

	private String fOption;
	private Bundle fBundle = FrameworkUtil.getBundle(getClass());

	private Option(final String pOption) {
		fOption = pOption;
	}

	public String option() {
		return fOption;
	}

	public String fullOption() {
		// This is plain concatenation with no separator added, so bundle b.x and general give
		// b.x/debug/general.
		return getBundle().getSymbolicName() + option();
	}

	public Bundle getBundle() {
		return fBundle;
	}

	@Override
	public Option getMasterSwitch() {
		return debug;
	}

}
