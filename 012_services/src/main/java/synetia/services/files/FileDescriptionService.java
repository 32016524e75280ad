package synetia.services.files;

import java.util.HashMap;
import java.util.Map;

import synetia.common.EditorInputUriUtil;
import synetia.common.model.IConnection;
import synetia.services.api.IFileDescription;
import synetia.services.api.IFileDescriptionService;

/**
 * Concrete implementation of {@link IFileDescriptionService}.
 *
 */
public class FileDescriptionService implements IFileDescriptionService {

	/**
	 * Keyed by the input URI built from connection name and path, so one entry per file per
	 * connection.
	 */
	private Map<String, IFileDescription> fileDescriptionMap = new HashMap<String, IFileDescription>();

	/**
	 * Constructor.
	 */
	public FileDescriptionService() {
	}

	/**
	 * This method will record the file description for its file.
	 *
	 * @param fd The file description to record
	 */
	@Override
	public void addFileDescription(IFileDescription fd) {
		// A second description for the same connection and path replaces the first.
		String key = EditorInputUriUtil
				.buildInputUri(fd.getConnection().getName(),
						fd.getPath());
		fileDescriptionMap.put(key, fd);
	}

	/**
	 * This method returns the file description for the specified file.
	 *
	 * @param connection The connection of the file
	 * @param ifsPath The path of the file
	 */
	@Override
	public IFileDescription getFileDescription(IConnection connection,
			String ifsPath) {
		String key = EditorInputUriUtil.buildInputUri(
				connection.getName(), ifsPath);
		// Null when no description was recorded for this connection and path.
		return fileDescriptionMap.get(key);
	}

	/**
	 * This method removes the file description for the specified file.
	 *
	 * @param connection The connection of the file
	 * @param ifsPath The path of the file
	 */
	@Override
	public void clearFileDescription(IConnection connection, String ifsPath) {
		String key = EditorInputUriUtil.buildInputUri(
				connection.getName(), ifsPath);
		fileDescriptionMap.remove(key);
	}

	/* (non-Javadoc)
	 * @see synetia.services.api.IFileDescriptionService#clearFileDescriptions()
	 */
	@Override
	public void clearFileDescriptions() {
		fileDescriptionMap.clear();
	}

}
