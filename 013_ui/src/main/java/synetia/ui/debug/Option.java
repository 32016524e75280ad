package synetia.ui.debug;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Debug options for the UI bundle.
 * 
 */
public enum Option implements synetia.common.debug.Option {
	/**
	 * The first constant is the master switch that getMasterSwitch returns; the deeper indentation
	 * of the others mirrors their option paths, one level below it.
	 */
	debug				("/debug"),
		general 		("/debug/general"),
		editors 		("/debug/editors"),
		compile 		("/debug/compile"),
		userActions		("/debug/userActions"),
		rex				("/debug/remoteExplorer"),
			rexFilter	("/debug/remoteExplorer/filter"),
			loading		("/debug/remoteExplorer/loading"),
		lifeCycle		("/debug/lifeCycle"),
		job				("/debug/jobs");
	
	/**
	 * Option name
	 */
	private String fOption;
	
	/**
	 * Bundle that references the option
	 */
	private Bundle fBundle = FrameworkUtil.getBundle(this.getClass());
	
	/**
	 * Creates a new Debug-Option
	 * 
	 * @param pOption	Option
	 */
	private Option(String pOption) {
		fOption = pOption;
	}
	
	/**
	 * Returns the option.
	 * 
	 * @return	Option
	 */
	public String option() {
		return fOption;
	}
	
	/**
	 * Returns the full option. This includes the
	 * bundle symbolic name.
	 * 
	 * @return	Full option
	 */
	public String fullOption() {
		// The option path begins with "/", so the result is the symbolic name followed directly by
		// the path, for example "bundle.name/debug/editors".
		return getBundle().getSymbolicName()+option();
	}
	
	/**
	 * Returns the bundle to which the option refers.
	 * 
	 * @return	Bundle instance
	 */
	public Bundle getBundle() {
		return fBundle;
	}

	/**
	 * Returns the master debug option.
	 */
	@Override
	public Option getMasterSwitch() {
		return Option.debug;
	}
}
