package synetia.connection.api;

import java.io.IOException;
import java.util.List;

import synetia.common.model.IConnection;

/**
 * Operations on the host over a signed-on connection. Paths are IFS paths, e.g.
 * "/QSYS.LIB/MYLIB.LIB/QRPGLESRC.FILE/PGM1.MBR".
 */
public interface IConnectionUtilities {

	/**
	 * Runs a CL command.
	 *
	 * @throws Exception with the host's messages if the command fails
	 */
	public void executeRemoteCommand(IConnection pConnection, String pCommand) throws Exception;

	/**
	 * @return true if the object exists; false also if that cannot be found out
	 */
	public boolean doesObjectExist(IConnection pConnection, String pPath);

	/**
	 * @throws IllegalStateException if that cannot be found out
	 */
	public boolean doesMemberExist(IConnection pConnection, String pPath);

	/**
	 * Argument order differs here: createSourceFile takes the file name before the library, while
	 * createSourceMember takes the library first.
	 */
	public void createSourceFile(IConnection pConnection, String pFileName, String pDescription, String pLibrary,
			int pRecordLength) throws Exception;

	/**
	 * Creates a member in an existing source file of the given library.
	 */
	public void createSourceMember(IConnection pConnection, String pLibrary, String pFileName, String pMemberName,
			String pSourceType, String pDescription) throws Exception;

	/**
	 * Both paths are IFS paths, as in the interface comment.
	 */
	public void copySourceFile(IConnection pConnection, String pFromPath, String pToPath) throws Exception;

	/**
	 * Both paths are IFS member paths.
	 */
	public void copyMember(IConnection pConnection, String pFromPath, String pToPath) throws Exception;

	/**
	 * The member is named by its IFS path.
	 */
	public void clearMember(IConnection pConnection, String pPath) throws Exception;

	/**
	 * pPath is the IFS path; pNewName is the name to give the object.
	 */
	public void renameObject(IConnection pConnection, String pPath, String pNewName) throws Exception;

	/**
	 * @throws IllegalStateException if the host rejects the rename
	 */
	public void renameMember(IConnection pConnection, String pPath, String pNewName);

	/**
	 * Unlike changeMemberDescription, this applies to the object named by pPath.
	 */
	public void changeObjectDescription(IConnection pConnection, String pPath, String pDescription) throws Exception;

	public void changeMemberDescription(IConnection pConnection, String pPath, String pDescription) throws Exception;

	/**
	 * pSourceType is the source type the member gets.
	 */
	public void changeMemberType(IConnection pConnection, String pPath, String pSourceType) throws Exception;

	/**
	 * Takes the member by IFS path; the next overload names library, file and member separately.
	 */
	public void deleteSourceMember(IConnection pConnection, String pPath) throws Exception;

	/**
	 * The same member given by its parts instead of an IFS path.
	 */
	public void deleteSourceMember(IConnection pConnection, String pLibrary, String pFileName, String pMemberName)
			throws Exception;

	/**
	 * @param pType the type value, e.g. "*FILE"
	 */
	public void deleteObject(IConnection pConnection, String pLibrary, String pName, String pType) throws Exception;

	/**
	 * Deletes a stream file, or a directory with its content.
	 */
	public void deleteStreamFile(IConnection pConnection, String pPath) throws Exception;

	/**
	 * @return the current library of the connection's command job; QGPL if it has none, as on
	 *         the host
	 * @throws IllegalStateException if the job cannot be read
	 */
	public String getCurrentLibrary(IConnection pConnection);

	/**
	 * @return the user part of the library list of the connection's command job; empty if it
	 *         cannot be read
	 */
	public List<String> getLibraryList(IConnection pConnection);

	/**
	 * @param pLockStates lock states that count, e.g. "*EXCL"
	 * @return true if a job holds a lock of one of those states on the member
	 */
	public boolean isMemberLocked(IConnection pConnection, String pPath, String[] pLockStates) throws Exception;

	/**
	 * Reads a stream file as text.
	 *
	 * @param pEncoding charset of the file; null to convert from the file's CCSID
	 */
	public StringBuilder loadIFSFile(IConnection pConnection, String pPath, String pEncoding) throws IOException;
}
