/*
 * Contract for the record formats of a file at a path on one connection.
 */
package synetia.services.api;

import com.ibm.as400.access.RecordFormat;

import java.util.List;

import synetia.common.model.IConnection;

public interface IFileDescription {

	public String getPath();
	
	public IConnection getConnection();
	
	public List<RecordFormat> getRecordFormats();
}
