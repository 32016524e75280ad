package synetia.common.debug;

import org.osgi.framework.Bundle;

/**
 * A debug option of a bundle, e.g. "bundle.name/debug/loading". Each bundle has one enum of these.
 */
public interface Option {

	/**
	 * @return the option path inside the bundle, e.g. "/debug/loading"
	 */
	public String option();

	/**
	 * @return the bundle symbolic name followed by the option path
	 */
	public String fullOption();

	/**
	 * @return the bundle the option belongs to
	 */
	public Bundle getBundle();

	/**
	 * @return the option that switches all options of the bundle on or off
	 */
	public Option getMasterSwitch();
}
