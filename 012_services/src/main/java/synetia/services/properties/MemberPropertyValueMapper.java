/*
 * Translates raw description values into other values using a static table of mappings kept per
 * property. A value with no matching mapping, or a property with no table entry, is returned
 * unchanged.
 */
package synetia.services.properties;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import synetia.services.api.ObjectProperty;

public class MemberPropertyValueMapper {

	private final static Map<ObjectProperty, List<PropertyValueMapping>> map;
	
	static
	{
		map = new HashMap<ObjectProperty, List<PropertyValueMapping>>();
	}
	
	public Object map(ObjectProperty property, Object value)
	{	
		if (map.containsKey(property))
		{
			for (Iterator iterator = map.get(property).iterator(); iterator.hasNext();)
			{
				PropertyValueMapping mapping = (PropertyValueMapping) iterator.next();
				// Mappings are checked in list order and the first whose value equals the input
				// wins; later duplicates are never reached.
				if (mapping.getValue().equals(value))
				{
					return mapping.getMappedValue();
				}
			}
		}

		return value;
	}
	
}
