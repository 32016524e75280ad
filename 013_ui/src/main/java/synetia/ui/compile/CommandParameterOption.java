/*
 * Plain holder for one option value, its description and its placeholder flag.
 */
package synetia.ui.compile;

public class CommandParameterOption {

	public String option;
	public String description;
	public boolean placeholder = false;

	@Override
	public String toString() {
		return option;
	}
}
