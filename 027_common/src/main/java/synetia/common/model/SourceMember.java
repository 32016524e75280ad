package synetia.common.model;

import org.eclipse.core.resources.IResource;

/**
 * A member of a source file, path "/QSYS.LIB/LIB.LIB/FILE.FILE/MBR.MBR".
 */
public class SourceMember extends RemoteObject {

	private String sourceType;

	public SourceMember(IConnection pConnection, IResource pResource, String pSourceType) {
		super(pConnection, pResource, Type.member, null);
		this.sourceType = pSourceType;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String pSourceType) {
		this.sourceType = pSourceType;
	}

	/**
	 * @return the name of the library that holds the member
	 */
	public String getLibrary() {
		// "/QSYS.LIB/MYLIB.LIB/QRPGLESRC.FILE/PGM1.MBR" splits to "", "QSYS.LIB", "MYLIB.LIB",
		// ..., so index 2 gives "MYLIB". A shorter path gives "".
		String[] parts = getPath().split("/"); //$NON-NLS-1$
		String library = parts.length > 2 ? parts[2] : ""; //$NON-NLS-1$
		int dot = library.lastIndexOf('.');
		return dot > 0 ? library.substring(0, dot) : library;
	}

	/**
	 * @return the member name; the explorer's label is built from it
	 */
	@Override
	public String toString() {
		return getName();
	}
}
