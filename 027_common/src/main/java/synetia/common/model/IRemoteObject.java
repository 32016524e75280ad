package synetia.common.model;

/**
 * An object on the host: library, object, member or stream file. Its path is the IFS path, e.g.
 * "/QSYS.LIB/MYLIB.LIB/QRPGLESRC.FILE/PGM1.MBR" or "/home/me/a.txt".
 */
public interface IRemoteObject {

	/**
	 * Object types; abbr() is the IBM i type value, e.g. "*FILE".
	 */
	public enum Type {
		/**
		 * abbr() gives the host's type value, e.g. "*LIB" for a library.
		 */
		library("*LIB"), //$NON-NLS-1$
		file("*FILE"), //$NON-NLS-1$
		program("*PGM"), //$NON-NLS-1$
		serviceprogram("*SRVPGM"), //$NON-NLS-1$
		module("*MODULE"), //$NON-NLS-1$
		bindingdirectory("*BNDDIR"), //$NON-NLS-1$
		dataarea("*DTAARA"), //$NON-NLS-1$
		userspace("*USRSPC"), //$NON-NLS-1$
		member("*MBR"), //$NON-NLS-1$
		streamfile("*STMF"), //$NON-NLS-1$
		/** any other object type */
		object("*OBJ"); //$NON-NLS-1$

		private final String fAbbr;

		private Type(String pAbbr) {
			fAbbr = pAbbr;
		}

		public String abbr() {
			return fAbbr;
		}
	}

	/**
	 * File attributes; attr() is the attribute value the host lists (source and data files are
	 * both "PF" there and are told apart by the program).
	 */
	public enum Attribute {
		physicalfile("PF"), //$NON-NLS-1$
		/**
		 * The host lists "PF" for a source file; "PF-SRC" exists only here to tell it from a data
		 * file.
		 */
		sourcefile("PF-SRC"), //$NON-NLS-1$
		datafile("PF-DTA"), //$NON-NLS-1$
		logicalfile("LF"), //$NON-NLS-1$
		savefile("SAVF"), //$NON-NLS-1$
		printerfile("PRTF"), //$NON-NLS-1$
		displayfile("DSPF"); //$NON-NLS-1$

		private final String fAttr;

		private Attribute(String pAttr) {
			fAttr = pAttr;
		}

		public String attr() {
			return fAttr;
		}
	}

	public IConnection getConnection();

	public String getName();

	public String getPath();

	/**
	 * Unknown types map to object, while getRealType keeps the host's value.
	 */
	public Type getType();

	/**
	 * @return the type value as listed by the host, e.g. "*FILE"
	 */
	public String getRealType();

	public Attribute getAttribute();

	public void setAttribute(Attribute pAttribute);

	/**
	 * @return the attribute value as listed by the host, e.g. "PF"
	 */
	public String getRealAttribute();

	/**
	 * When the children are loaded, the search takes the folder listing or source files from the
	 * store.
	 */
	public boolean areChildrenLoaded();

	public void setChildrenLoaded(boolean pLoaded);

	public void setRawCreationDate(String pDate);

	public void setRawChangeDate(String pDate);

	/**
	 * @return connection name and path as one file name
	 */
	public String escapedPath();
}
