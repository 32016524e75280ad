/*
 * Contract for a per-object store of property maps keyed by ObjectProperty. Reads can optionally
 * refresh, and updates can cover a single property.
 */
package synetia.services.api;

import java.util.Map;

import synetia.common.model.IRemoteObject;

public interface IObjectPropertiesStore {

	public void put(IRemoteObject object, Map<ObjectProperty, Object> properties);
	
	public Map<ObjectProperty, Object> get(IRemoteObject object);
	
	public Map<ObjectProperty, Object> get(IRemoteObject object, boolean refresh); 
	
	public Map<ObjectProperty, Object> fetch(IRemoteObject object); 
	
	public void remove(IRemoteObject object);
	
	public boolean contains(IRemoteObject object, Map<ObjectProperty, Object> properties);
	
	public void update(IRemoteObject object);
	
	public void update(IRemoteObject object, ObjectProperty property, Object value);
	
	public default String getDescription(IRemoteObject object) {
		
		// Returns an empty string when the object has no stored properties or no text description;
		// otherwise it returns the value's toString.
		Map<ObjectProperty, Object> props = get(object);
		if (props == null) return "";

		Object desc = props.get(ObjectProperty.textdescription);
		if (desc == null) return "";
		
		return desc.toString();
	}
}
