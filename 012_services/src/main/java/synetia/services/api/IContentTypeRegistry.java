/*
 * Contract for registering content types and looking up those matching a remote object or a source
 * type name. Lookups return lists, so more than one may match.
 */
package synetia.services.api;

import java.util.List;

import synetia.common.model.ContentType;
import synetia.common.model.IRemoteObject;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public interface IContentTypeRegistry {

	void registerContentType(ContentType contentType);
	
	void unregisterContentType(ContentType contentType);
	
	List<ContentType> getContentType(IRemoteObject obj);
	
	List<ContentType> getContentType(String sourceType);
	
	List<ContentType> list();
	
	void setPreferences(IEclipsePreferences preferences);
}
