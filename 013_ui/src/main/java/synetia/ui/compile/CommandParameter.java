/*
 * Plain holder for one command parameter: its keyword, display name, description and options;
 * toString shows the keyword.
 */
package synetia.ui.compile;

import java.util.ArrayList;
import java.util.List;

public class CommandParameter {
	
	public String keyword; 
	public String name;
	public String description;
	public List<CommandParameterOption> options = new ArrayList<CommandParameterOption>();
	
	@Override
	public String toString() {
		return keyword;
	}
	
}
