package synetia.services.properties;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import synetia.services.api.ObjectProperty;

/**
 * This class contains a map with special value mappings. If a property has many possible values and the meaning
 * of these values may be abbreviated or not 100% clear, models can use this class to replace
 * the values with more readable value descriptions.
 */
public class ObjectPropertyValueMapper {
	
	/**
	 * Shared by all instances and filled once in the static block; it is only read afterwards.
	 */
	private final static Map<ObjectProperty, List<PropertyValueMapping>> map = new HashMap<>();

	static {
		// A null value is matched too, so a missing journalimages entry reads as not journaled.
		map.put(ObjectProperty.journalimages, Arrays.asList(
			new PropertyValueMapping(Boolean.FALSE, "only after images"),
			new PropertyValueMapping(Boolean.TRUE, "before and after images"),
			new PropertyValueMapping(null, "object is not journaled")
		));
		
		map.put(ObjectProperty.journalstatus, Arrays.asList(
			new PropertyValueMapping(Boolean.TRUE, "object is journaled"),
			new PropertyValueMapping(Boolean.FALSE, "object is not journaled")
		));
		
		map.put(ObjectProperty.journalomittedentries, Arrays.asList(
			new PropertyValueMapping(Boolean.TRUE, "open and close operations are omitted"),
			new PropertyValueMapping(Boolean.FALSE, "no entries are omitted"),
			new PropertyValueMapping(null, "object is not journaled")
		));

		// Only *NOTAVL is translated; any other auditing value passes through unchanged.
		map.put(ObjectProperty.auditing, Arrays.asList(
			new PropertyValueMapping("*NOTAVL", "not available")
		));
		
		map.put(ObjectProperty.compression, Arrays.asList(
			new PropertyValueMapping("Y", "compressed"),
			new PropertyValueMapping("N", "permanently decompressed and compressible"),
			new PropertyValueMapping("X", "permanently decompressed and not compressible"),
			new PropertyValueMapping("T", "temporarily decompressed"),
			new PropertyValueMapping("F", "compression status cannot be determined")
		));
		
		map.put(ObjectProperty.domain, Arrays.asList(
			new PropertyValueMapping("*U", "user domain"),
			new PropertyValueMapping("*S", "system domain")
		));

	}

	/**
	 * Returns the first matching description, or the value unchanged when the key or value has no
	 * mapping.
	 */
	public Object map(ObjectProperty key, Object value) {
		if (map.containsKey(key)) {
			for (PropertyValueMapping mapping : map.get(key)) {
				if (Objects.equals(mapping.getValue(), value)) {
					value = mapping.getMappedValue();
					break;
				}
			}
		}
		return value;
	}

}
