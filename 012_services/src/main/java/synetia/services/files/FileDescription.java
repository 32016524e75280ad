package synetia.services.files;

import com.ibm.as400.access.RecordFormat;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import synetia.common.model.IConnection;
import synetia.services.api.IFileDescription;

/**
 *
 * Implementation of the IFileDescription interface.
 *
 */
public class FileDescription implements IFileDescription {

	private final String ifsPath;
	private final IConnection connection;
	/**
	 * Returned directly by getRecordFormats(), so callers see and can change this same list.
	 */
	private final List<RecordFormat> recordFormats = new LinkedList<RecordFormat>();

	/**
	 * Constructor.
	 * 
	 * @param connection the {@link IConnection} to use.
	 * @param path The path of the IFS file.
	 */
	public FileDescription(IConnection connection, String path) {
		this.connection = connection;
		this.ifsPath = path;
	}

	/**
	 * @return The path of the file.
	 */
	@Override
	public String getPath() {
		return ifsPath;
	}

	/**
	 * @return The {@link IConnection} to use.
	 */
	@Override
	public IConnection getConnection() {
		return connection;
	}

	/**
	 * @return The {@linkplain List} of {@linkplain RecordFormat} instances.
	 */
	@Override
	public List<RecordFormat> getRecordFormats() {
		return recordFormats;
	}

	/**
	 * Add a {@link RecordFormat} to the internal cache.
	 *
	 * @param recordFormat The {@link RecordFormat} to cache
	 */
	public void addRecordFormat(RecordFormat recordFormat) {
		recordFormats.add(recordFormat);
	}

	/**
	 * Add an array of {@link RecordFormat}s to the internal cache.
	 *
	 * @param recordFormats The {@linkplain RecordFormat}s to cache
	 */
	public void addRecordFormats(RecordFormat[] recordFormats) {
		// Appends in array order without removing duplicates; a null array throws.
		this.recordFormats.addAll(Arrays.asList(recordFormats));
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the path takes part in hashing and equality; two descriptions on different
		// connections with the same path are equal.
		result = prime * result + ((ifsPath == null) ? 0 : ifsPath.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so a subclass instance never equals a FileDescription.
		if (getClass() != obj.getClass())
			return false;
		FileDescription other = (FileDescription) obj;
		if (ifsPath == null) {
			if (other.ifsPath != null)
				return false;
		} else if (!ifsPath.equals(other.ifsPath))
			return false;
		return true;
	}

}
