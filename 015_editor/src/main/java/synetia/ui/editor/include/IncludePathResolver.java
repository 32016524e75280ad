/*
 * Turns an include name from RPG source into a full path on the remote system. It tries stream
 * files first: an absolute name is checked directly, and a relative one is checked against the
 * source's own folder, then the INCDIR of its compile command, then any extra directories passed
 * in. If no stream file is found, the name is read as a library/file/member reference. *CURLIB and
 * *LIBL are resolved through the current library or a library list search, and the result is built
 * into a /QSYS.LIB member path. The overloads taking a connection name return null when the
 * connection or the source object is unknown.
 */
package synetia.ui.editor.include;

import com.ibm.as400.access.IFSFile;
import com.ibm.as400.access.MemberDescription;
import com.ibm.as400.access.MemberList;
import com.ibm.as400.access.ObjectDescription;
import com.ibm.as400.access.ObjectList;
import com.ibm.as400.access.QSYSObjectPathName;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.List;

import synetia.common.debug.Debug;
import synetia.common.debug.SyneTiaTraceException;
import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.connection.api.IConnectionManager;
import synetia.i18n.Messages;
import synetia.ui.api.ICompileCommandBuilder;
import synetia.ui.editor.IIncludePathResolver;
import synetia.ui.editor.debug.Option;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class IncludePathResolver implements IIncludePathResolver {

	private Debug logger = Debug.getInstance();
	private ICompileCommandBuilder compileCommandBuilder;
	private IWorkspaceStore workspaceStore;
	private IConnectionManager connectionManager;

	public void bindCompileCommandBuilder(ICompileCommandBuilder builder) {
		this.compileCommandBuilder = builder;
	}

	public void unbindCompileCommandBuilder(ICompileCommandBuilder builder) {
		this.compileCommandBuilder = null;
	}

	public void bindWorkspaceStore(IWorkspaceStore workspaceStore) {
		this.workspaceStore = workspaceStore;
	}

	public void unbindWorkspaceStore(IWorkspaceStore workspaceStore) {
		this.workspaceStore = null;
	}

	public void bindConnectionManager(IConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	public void unbindConnectionManager(IConnectionManager connectionManager) {
		this.connectionManager = null;
	}

	/* (non-Javadoc)
	 * @see synetia.ui.editor.IIncludePathResolver#resolvePath(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public String resolvePath(String includePath, String connectionName, String sourceFilePath) throws Exception {
		// No extra directories, so only the source folder and the compile command's INCDIR are
		// searched for stream files.
		return resolvePath(includePath, connectionName, sourceFilePath, new String[0]);
	}

	/* (non-Javadoc)
	 * @see synetia.ui.editor.IIncludePathResolver#resolvePath(java.lang.String, java.lang.String, java.lang.String, java.lang.String[])
	 */
	@Override
	public String resolvePath(String includePath, String connectionName, String sourceFilePath, String[] incDirPaths)
		throws Exception {
		IConnection connection = connectionManager.get(connectionName);
		if (connection == null) {
			return null;
		}

		// The source object must already be in the workspace store; otherwise resolution stops
		// with null.
		IRemoteObject sourceFile = workspaceStore.get(connection, sourceFilePath);
		if (sourceFile == null) {
			return null;
		}
		
		return resolvePath(includePath, sourceFile, incDirPaths);
	}

	/* (non-Javadoc)
	 * @see synetia.ui.editor.IIncludePathResolver#resolvePath(java.lang.String, synetia.common.model.IRemoteObject)
	 */
	@Override
	public String resolvePath(String includePath, IRemoteObject sourceFile) throws Exception {
		return resolvePath(includePath, sourceFile, new String[0]);
	}

	/* (non-Javadoc)
	 * @see synetia.ui.editor.IIncludePathResolver#resolvePath(java.lang.String, synetia.common.model.IRemoteObject, java.lang.String[])
	 */
	@Override
	public String resolvePath(String includePath, IRemoteObject sourceFile, String[] incDirPaths) throws Exception {
		String resolvedPath = null;

		// check if it's a streamfile
		IFSFile streamFile = getIncludeAsStreamfile(sourceFile, includePath, incDirPaths);
		if (streamFile != null) {
			// A stream file match wins, so the library search runs only when no IFS file exists.
			return streamFile.getAbsolutePath();
		}

		try {
			resolvedPath = resolveIncludePath(sourceFile.getConnection(), includePath);
		} catch (Exception e) {
			// QSYS failures are only logged, so the caller receives null instead of an exception.
			logger.error("Could not resolve path as QSYS.LIB path: " + includePath + ".", e);
		}

		return resolvedPath;
	}
	
	private IFSFile getIncludeAsStreamfile(IRemoteObject source, String includePath, String[] paths) {
		String basePath = ""; //$NON-NLS-1$
		try {
			// For an absolute name only that path, with its extension fallbacks, is tried; no base
			// directories are used.
			if (includePath.startsWith("/")) { //$NON-NLS-1$
				logger.debug(Option.loading, includePath + " is an absolute path. No base path required."); //$NON-NLS-1$
				IFSFile file = getIncludeFile(source.getConnection(), includePath);
				if (file != null) {
					return file;
				}
				return null;
			}
			
			// first look in the current folder
			basePath = new IFSFile(source.getConnection().getSystem(), source.getPath()).getParent() + "/"; //$NON-NLS-1$
			IFSFile file = getIncludeFile(source.getConnection(), basePath + includePath);
			if (file != null) {
				return file;
			}
			
			// get include relative path from compile command
			basePath = StringUtils.defaultString(getIncludeDirectoryParameterFromCompileCommand(source));
			logger.debug(Option.loading, "Using + " + basePath + " as a base path for " + includePath); //$NON-NLS-1$ //$NON-NLS-2$
			// A slash is added only to a non-empty base, so an empty base leaves the bare name.
			if (!basePath.isEmpty() && !basePath.endsWith("/")) { //$NON-NLS-1$
				basePath += "/"; //$NON-NLS-1$
			}
			file = getIncludeFile(source.getConnection(), basePath + includePath);
			if (file != null) {
				return file;
			}
			
			// look for other known relative path
			for (String path : paths) {
				// Extra directories are joined with "/" as given, without checking for a trailing
				// slash.
				file = getIncludeFile(source.getConnection(), path + "/" + includePath); //$NON-NLS-1$
				if (file != null) {
					return file;
				}
			}

			return null;
		} catch (Exception e) {
			// it's ok
			return null;
		} 
	}
	
	private IFSFile getIncludeFile(IConnection connection, String path) throws IOException {
		IFSFile file = new IFSFile(connection.getSystem(), path);
		if (file.exists()) {
			return file;
		}
		// try with the appropriate extensions
		if (FilenameUtils.getExtension(path).length() == 0) {
			file = new IFSFile(connection.getSystem(), path + ".rpgle"); //$NON-NLS-1$
			if (file.exists()) {
				return file;
			}
			file = new IFSFile(connection.getSystem(), path + ".rpgleinc"); //$NON-NLS-1$
			if (file.exists()) {
				return file;
			}
		}
		return null;
	}
	
	private String getIncludeDirectoryParameterFromCompileCommand(IRemoteObject member) {
		String command = compileCommandBuilder.buildCommand(member);
		if (command != null) {
			// The search runs on an upper-cased copy so INCDIR matches in any case, but the value
			// is cut from the original command to keep its case; x + 7 skips "INCDIR(". For
			// example, INCDIR('/home/dev/inc') gives /home/dev/inc.
			String icCommand = command.toUpperCase();
			int x = icCommand.indexOf("INCDIR("); //$NON-NLS-1$
			if (x >= 0) {
				int y = icCommand.indexOf(")", x); //$NON-NLS-1$
				if (y >= 0) {
					return StringUtils.strip(command.substring(x + 7, y), "'\""); //$NON-NLS-1$
				}
			}
		}
		return null;
	}
	
	private String resolveIncludePath(IConnection connection, String path) throws Exception {
		QSYSObjectPathName qsysPath = new QSYSObjectPathName();
		String[] pathParts = fillQSYSPathParts(path);
	
		if (pathParts[0].equals("*CURLIB")) { //$NON-NLS-1$
			try {
				// *CURLIB becomes the current library reported by the connection's job, or QGPL if
				// that lookup throws.
				pathParts[0] = connection.getSystem().getJobs(2)[0].getCurrentLibrary();
			} catch (Exception e) {
				logger.error("Could not determine current library. Using QGPL.", e); //$NON-NLS-1$
				pathParts[0] = "QGPL"; //$NON-NLS-1$
			}
		}
	
		// If the library list search finds nothing, only an error is logged and the path is still
		// built without a library name.
		if (pathParts[0].equals("*LIBL")) { //$NON-NLS-1$
			String resolveLibrary = resolveLibrary(connection, pathParts[1], pathParts[2]);
	
			if (resolveLibrary != null) {
				qsysPath.setLibraryName(resolveLibrary);
			} else {
				String msg = MessageFormat.format("Include path could not be found for {0}", path); //$NON-NLS-1$
				logger.error(msg, new SyneTiaTraceException(msg));
			}
		} else {
			qsysPath.setLibraryName(pathParts[0]);
		}
	
		qsysPath.setObjectName(pathParts[1]);
		qsysPath.setMemberName(pathParts[2]);
		// The result is always a member path, for example MYLIB/QRPGLESRC,PROTOS becomes
		// /QSYS.LIB/MYLIB.LIB/QRPGLESRC.FILE/PROTOS.MBR.
		qsysPath.setObjectType("MBR"); //$NON-NLS-1$
	
		return qsysPath.getPath();
	}

	private static String[] fillQSYSPathParts(String path) {
		String[] retVal = new String[3];

		// Splits on slash or comma, so "QRPGLESRC,PROTOS" gives *LIBL, QRPGLESRC, PROTOS, and
		// "PROTOS" alone gives *LIBL, QRPGLESRC, PROTOS. Four or more parts leave every slot null
		// and end in the invalid path error.
		String[] pathParts = path.split("[\\/,]"); //$NON-NLS-1$
		if (pathParts.length == 3) {
			// library, file and member specified
			retVal[2] = pathParts[2].toUpperCase();
			retVal[1] = pathParts[1].toUpperCase();
			retVal[0] = pathParts[0].toUpperCase();
		} else if (pathParts.length == 2) {
			// lib has not been specified
			retVal[2] = pathParts[1].toUpperCase();
			retVal[1] = pathParts[0].toUpperCase();
			retVal[0] = "*LIBL"; //$NON-NLS-1$
		} else if (pathParts.length == 1) {
			// Only filename specified
			retVal[2] = pathParts[0].toUpperCase();
			retVal[1] = "QRPGLESRC"; // Assume it's in QRPGLESRC //$NON-NLS-1$
			retVal[0] = "*LIBL"; //$NON-NLS-1$
		}

		if (retVal[2] == null) {
			throw new RuntimeException(String.format(Messages.editor_handler_openinc_invalidqsyspath, path));
		}

		// A member name longer than 10 characters is rejected before any remote call is made.
		if (retVal[2].length() > 10) {
			throw new RuntimeException(String.format(Messages.editor_handler_openinc_invalidmemberpath, path));
		}

		return retVal;
	}

	private String resolveLibrary(IConnection connection, String filename, String memberName) throws Exception {

		// Lists every *FILE with that name in library list order, and the first library whose file
		// holds the member wins.
		ObjectList objectList = new ObjectList(connection.getSystem(), "*LIBL", filename, "*FILE"); //$NON-NLS-1$ //$NON-NLS-2$
		objectList.load();

		Enumeration<ObjectDescription> listEnum = objectList.getObjects();

		while (listEnum.hasMoreElements()) {
			ObjectDescription objectDescription = listEnum.nextElement();

			// try to find in model
			IRemoteObject remoteObject = workspaceStore.get(connection, objectDescription.getPath());
			// The workspace model is consulted first when its members are already loaded, which
			// avoids a remote member list; member names match case-insensitively.
			if (remoteObject != null && remoteObject.areChildrenLoaded()) {
				List<IRemoteObject> members = workspaceStore.getMembers(remoteObject);
				for (IRemoteObject member : members) {
					if (member.getName().equalsIgnoreCase(memberName)) {
						return new QSYSObjectPathName(member.getPath()).getLibraryName();
					}
				}
			}

			// attributes: 3 = member name, 1 and 2 = file and library
			MemberList memberList = new MemberList(connection.getSystem(), objectDescription.getLibrary(), filename);
			memberList.addAttribute(3);
			memberList.addAttribute(1);
			memberList.addAttribute(2);
			memberList.load();

			MemberDescription[] memberDescriptions = memberList.getMemberDescriptions();
			for (MemberDescription memberDescription : memberDescriptions) {
				// Attribute 3 is compared with the member name and attribute 2 is returned as the
				// library, following the mapping noted above.
				if (memberDescription.getValue(3).toString().equalsIgnoreCase(memberName)) {
					return memberDescription.getValue(2).toString();
				}
			}
		}

		return null;
	}

}
