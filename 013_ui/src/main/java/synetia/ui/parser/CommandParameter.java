/*
 * Plain holder for one parsed parameter; the key is null for bare words.
 */
package synetia.ui.parser;

public class CommandParameter {

	public String key;

	public String value;

	public CommandParameter() {
	}

	public CommandParameter(String key, String value) {
		this.key = key;
		this.value = value;
	}

}
