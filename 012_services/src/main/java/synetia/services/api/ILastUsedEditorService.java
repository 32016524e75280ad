/*
 * Remembers an editor command id for each source type and file extension.
 */
package synetia.services.api;

public interface ILastUsedEditorService {

	public String getCommandId(String sourceType, String extension);
	
	public void setCommandId(String sourceType, String extension, String commandId);
	
}
