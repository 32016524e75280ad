/*
 * Contract for a store of file descriptions keyed by connection and path, clearable per entry or
 * all at once.
 */
package synetia.services.api;

import synetia.common.model.IConnection;

public interface IFileDescriptionService {

	public void addFileDescription(IFileDescription description);
	
	public IFileDescription getFileDescription(IConnection connection, String path);
	
	public void clearFileDescription(IConnection connection, String path);
	
	public void clearFileDescriptions();
	
}
