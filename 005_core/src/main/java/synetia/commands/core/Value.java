/*
 * Maps one Value element: Val holds the value text and MapTo the text it maps to, both kept as
 * plain strings with no conversion. The same type is used for Value items under SpcVal and for
 * ChoicePgmValues items under Parm.
 */
package synetia.commands.core;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAliasType;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAliasType("Value")
public class Value {
	@XStreamAsAttribute
	@XStreamAlias("Val")
	private String value;

	@XStreamAsAttribute
	@XStreamAlias("MapTo")
	private String mappedTo;

	public String getValue() {
		return value;
	}

	public String getMappedTo() {
		return mappedTo;
	}

	@Override
	public String toString() {
		return "Value [val=" + value + ", mapTo=" + mappedTo + "]";
	}
}
