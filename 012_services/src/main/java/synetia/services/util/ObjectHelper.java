package synetia.services.util;

import com.ibm.as400.access.AS400Bin4;
import com.ibm.as400.access.AS400JDBCDriver;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.CharConverter;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.as400.access.QSYSObjectPathName;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import synetia.common.model.IRemoteObject;

public class ObjectHelper {

	private static final int _30SECS = 30 * 1000;
	private static AS400JDBCDriver jdbcDriver = new AS400JDBCDriver();
	private static Map<String, Map<String, List<String>>> fSourceFileCache = new HashMap<>();
	private static long fLastRequestTime;

	public static boolean isSourceFile(IRemoteObject file) throws Exception {
		if (file.getType() != IRemoteObject.Type.file) {
			return false;
		}
		List<String> sourcefiles = getSourceFilesFromShortLivedCache(file);
		return sourcefiles.contains(file.getName());
	}
	
	public static synchronized List<String> getSourceFilesFromShortLivedCache(IRemoteObject pFile) throws SQLException {
		initCache();
		QSYSObjectPathName path = new QSYSObjectPathName(pFile.getPath());
		String system = pFile.getConnection().getName();
		Map<String, List<String>> libraries = fSourceFileCache.get(system);
		if (libraries == null) {
			libraries = new HashMap<>();
			fSourceFileCache.put(system, libraries);
		}
		List<String> sourceFiles = libraries.get(path.getLibraryName());
		if (sourceFiles == null) {
			sourceFiles = new ArrayList<String>(loadSourceFilesFromLibrary(pFile));
			libraries.put(path.getLibraryName(), sourceFiles);
		}
		return sourceFiles;
	}
	
	/** Drops the cached source file names of a library, so a file created since they were read is found. */
	public static synchronized void forgetSourceFiles(IRemoteObject pLibrary) {
		Map<String, List<String>> libraries = fSourceFileCache.get(pLibrary.getConnection().getName());
		if (libraries != null) {
			libraries.remove(pLibrary.getName());
		}
	}

	private static void initCache() {
		long currentTimeMillis = System.currentTimeMillis();
		if (currentTimeMillis - fLastRequestTime > _30SECS) {
			fSourceFileCache = new HashMap<String, Map<String, List<String>>>();
		}
		fLastRequestTime = currentTimeMillis;
	}
	
	public static List<String> loadSourceFilesFromLibrary(IRemoteObject pFile) throws SQLException {
		java.sql.Connection con = null;
		PreparedStatement statement = null;
		ArrayList<String> result =  new ArrayList<String>();
		
		QSYSObjectPathName path = new QSYSObjectPathName(pFile.getPath());
		
		try {
			con = jdbcDriver.connect(pFile.getConnection().getSystem(), false);
			statement = con.prepareStatement("SELECT system_table_name FROM qsys2.systables WHERE file_type='S' and system_table_schema = ?");
			statement.setString(1, path.getLibraryName().toUpperCase());

			ResultSet resultSet = statement.executeQuery();

			while (resultSet.next()) {
				result.add(resultSet.getString(1).trim());
			}
		} finally {
			if (statement != null && statement.isClosed() == false) {
				statement.close();
			}
			if (con != null && con.isClosed() == false) {
				con.close();
			}
		}
		return result;
	}
	
	public static boolean isSourceFileByApi(IRemoteObject file) {
		
		boolean sourceFile = false;
		AS400Bin4 intConv = new AS400Bin4();
		CharConverter charConv =  null;
		try {
			charConv = new CharConverter(file.getConnection().getSystem().getCcsid(), file.getConnection().getSystem());
		} catch (Exception e) {
			throw new RuntimeException("Error during CharConverter building.", e);
		}
		QSYSObjectPathName path = new QSYSObjectPathName(file.getPath());
		ProgramCall program = new ProgramCall(file.getConnection().getSystem());

		String programName = "/QSYS.LIB/QDBRTVFD.PGM";
		
		ProgramParameter[] parameterList = new ProgramParameter[10];
		parameterList[0] = new ProgramParameter(400); // API receiver variable (output)
		parameterList[1] = new ProgramParameter(intConv.toBytes(400)); // API length of receiver variable
		parameterList[2] = new ProgramParameter(20); // API returned file name (output)
		parameterList[3] = new ProgramParameter(charConv.stringToByteArray("FILD0100")); // API format name
		parameterList[4] = new ProgramParameter(charConv.stringToByteArray(path.toQualifiedObjectName())); // API qualified name
		parameterList[5] = new ProgramParameter(charConv.stringToByteArray("*FIRST    ")); // API record format name
		parameterList[6] = new ProgramParameter(charConv.stringToByteArray("0")); // API override
		parameterList[7] = new ProgramParameter(charConv.stringToByteArray("*LCL      ")); // API system type
		parameterList[8] = new ProgramParameter(charConv.stringToByteArray("*EXT      ")); // API format type
		parameterList[9] = new ProgramParameter(260); // API error code
		
		if (file.getConnection().isConnected() == true) {
			try {
				program.setProgram(programName, parameterList);
				if (!program.run()) {
					AS400Message[] msgList = program.getMessageList();
					StringBuilder as400ErrorMsg = new StringBuilder();
					for (int j = 0; j < msgList.length; j++) {
						as400ErrorMsg.append(msgList[j].getID() + " - " + msgList[j].getText() + " ");
					}
					throw new RuntimeException("Could not retrieve file attributes (source/data) for file "+file.getName()+": " + as400ErrorMsg.toString());
				}
				// Check if source file flag is set.
				if (hasSourceFlag(parameterList[0].getOutputData()[8])) {
					sourceFile = true;
				} else {
					sourceFile = false;
				}

			} catch (Exception e) {
				throw new RuntimeException("Could not retrieve file attributes (source/data) for file "+file.getName()+".", e);
			}
		}
		return sourceFile;
	}

	private static boolean hasSourceFlag(byte flag) {
		boolean sourceFile = false;
		char SOURCE = '\u0008';// Attribute D (bit 4) used for source file or data file.
		int res = flag & SOURCE;
		if (res == 0x08) {
			sourceFile = true;
		}
		return sourceFile;
	}
}
