package synetia.common.model;

import org.eclipse.core.resources.IResource;

/**
 * A file or directory in the IFS outside QSYS.LIB; its name keeps the extension.
 */
public class StreamFile extends RemoteObject {

	private final boolean directory;

	public StreamFile(IConnection pConnection, IResource pResource, Type pType, boolean pDirectory) {
		super(pConnection, pResource, pType, null);
		this.directory = pDirectory;
	}

	@Override
	public String getName() {
		// Unlike RemoteObject.getName, this keeps the extension: "a.txt" stays "a.txt".
		return getResource().getName();
	}

	public boolean isDirectory() {
		return directory;
	}

	public boolean isFile() {
		return !directory;
	}
}
