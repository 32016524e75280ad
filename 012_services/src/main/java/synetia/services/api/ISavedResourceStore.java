/*
 * Contract for a list of saved resource paths that can be appended to.
 */
package synetia.services.api;

import java.util.List;

public interface ISavedResourceStore {

	public List<String> list();
	
	public void add(String path);
	
}
