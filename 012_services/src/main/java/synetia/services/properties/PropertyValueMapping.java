/*
 * Pairs a raw property value with the replacement shown instead of it; both are fixed at
 * construction.
 */
package synetia.services.properties;

public class PropertyValueMapping {
	
	private final Object value;
	private final Object mappedValue;
	
	public PropertyValueMapping(Object value, Object mappedValue) {
		this.value = value;
		this.mappedValue = mappedValue;
	}
	
	public Object getValue() {
		return value;
	}
	
	public Object getMappedValue() {
		return mappedValue;
	}

}
