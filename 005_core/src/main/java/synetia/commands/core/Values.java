package synetia.commands.core;

import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

/**
 * Holds the Value children of a Values element; values is null when none are present.
 */
public class Values {
	/**
	 * Value elements sit directly under Values, without a wrapping list element.
	 */
	@XStreamImplicit(itemFieldName = "Value")
	List<Value> values;

	public List<Value> getValues() {
		return values;
	}

	@Override
	public String toString() {
		return "Values [values=" + values + "]";
	}
}
