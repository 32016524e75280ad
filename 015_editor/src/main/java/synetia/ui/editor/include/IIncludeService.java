package synetia.ui.editor.include;

/**
 * Service with include data to include files which were loaded or are
 * currently loading.
 *
 */
public interface IIncludeService {

	void addIncludeData(String parentPath, IncludeData includeData);
	
	/**
	 * Looks up include data by connection, including source path and include file name; the key
	 * used to fetch it must match the path passed to addIncludeData.
	 */
	IncludeData getIncludeData(String connectionName, String parentPath, String includeFilename);

	void setIncludeDataExpired(String connectionName, String parentPath, String includeFilename);

	boolean containsInclude(String connection, String parentPath, String includePath);

}
