/*
 * Carries out host operations for a connection. Most of them build a CL command from a parsed QSYS
 * path and run it through executeRemoteCommand in the command server job of the connection's
 * system object. Existence checks and stream file work use IFS access, the library queries read
 * the command server job, and the lock check calls the list API into a user space that QTEMP keeps
 * in that same job. Failures surface as exceptions holding the host messages, except where a
 * method documents a false, empty or IllegalStateException result.
 */
package synetia.connection.internal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Bin4;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.IFSFile;
import com.ibm.as400.access.IFSFileInputStream;
import com.ibm.as400.access.IFSFileReader;
import com.ibm.as400.access.Job;
import com.ibm.as400.access.ObjectDescription;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.UserSpace;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionUtilities;
import synetia.i18n.Messages;

/**
 * {@linkplain IConnectionUtilities} with CL commands, IFS access and list APIs of JTOpen. All
 * commands of a connection run in its command server job.
 */
public class ConnectionUtilities implements IConnectionUtilities {

	/** CL command per object type for {@link #deleteObject} */
	private static final Map<String, String> DELETE_COMMANDS = Map.of( //
			"*FILE", "DLTF FILE({0}/{1})", //$NON-NLS-1$ //$NON-NLS-2$
			"*LIB", "DLTLIB LIB({1})", //$NON-NLS-1$ //$NON-NLS-2$
			"*PGM", "DLTPGM PGM({0}/{1})", //$NON-NLS-1$ //$NON-NLS-2$
			"*SRVPGM", "DLTSRVPGM SRVPGM({0}/{1})", //$NON-NLS-1$ //$NON-NLS-2$
			"*MODULE", "DLTMOD MODULE({0}/{1})", //$NON-NLS-1$ //$NON-NLS-2$
			"*BNDDIR", "DLTBNDDIR BNDDIR({0}/{1})", //$NON-NLS-1$ //$NON-NLS-2$
			"*DTAARA", "DLTDTAARA DTAARA({0}/{1})", //$NON-NLS-1$ //$NON-NLS-2$
			"*USRSPC", "DLTUSRSPC USRSPC({0}/{1})", //$NON-NLS-1$ //$NON-NLS-2$
			"*CMD", "DLTCMD CMD({0}/{1})", //$NON-NLS-1$ //$NON-NLS-2$
			"*DTAQ", "DLTDTAQ DTAQ({0}/{1})"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * A new CommandCall on the shared system object runs in the connection's command server job,
	 * so commands see that job's library list and QTEMP.
	 */
	@Override
	public void executeRemoteCommand(IConnection pConnection, String pCommand) throws Exception {
		CommandCall call = new CommandCall(pConnection.getSystem());
		if (!call.run(pCommand)) {
			StringBuilder text = new StringBuilder(MessageFormat.format(Messages.connutil_execcmd_error, pCommand));
			for (AS400Message message : call.getMessageList())
				text.append('\n').append(message.getID()).append(": ").append(message.getText()); //$NON-NLS-1$
			throw new Exception(text.toString());
		}
	}

	@Override
	public boolean doesObjectExist(IConnection pConnection, String pPath) {
		try {
			QSYSObjectPathName path = new QSYSObjectPathName(pPath);
			// A member path is passed on to doesMemberExist. Its IllegalStateException is caught
			// below as well, so any failure here gives false.
			if (!path.getMemberName().isEmpty())
				return doesMemberExist(pConnection, pPath);
			return new ObjectDescription(pConnection.getSystem(), path.getLibraryName(), path.getObjectName(),
					path.getObjectType()).exists();
		} catch (Exception e) {
			Debug.getInstance().error(MessageFormat.format(Messages.connutil_objexist_error, pPath), e);
			return false;
		}
	}

	@Override
	public boolean doesMemberExist(IConnection pConnection, String pPath) {
		try {
			return new IFSFile(pConnection.getSystem(), pPath).exists();
		} catch (Exception e) {
			throw new IllegalStateException(MessageFormat.format(Messages.connutil_member_check_error, pPath), e);
		}
	}

	@Override
	public void createSourceFile(IConnection pConnection, String pFileName, String pDescription, String pLibrary,
			int pRecordLength) throws Exception {
		// The record length is turned into a String first, since MessageFormat would add grouping
		// to numbers, for example "1,000". For ("QRPGLESRC", "Src", "MYLIB", 112) this runs
		// CRTSRCPF FILE(MYLIB/QRPGLESRC) RCDLEN(112) TEXT('Src').
		executeRemoteCommand(pConnection, MessageFormat.format("CRTSRCPF FILE({0}/{1}) RCDLEN({2}) TEXT({3})", //$NON-NLS-1$
				pLibrary, pFileName, String.valueOf(pRecordLength), text(pDescription)));
	}

	@Override
	public void createSourceMember(IConnection pConnection, String pLibrary, String pFileName, String pMemberName,
			String pSourceType, String pDescription) throws Exception {
		executeRemoteCommand(pConnection, MessageFormat.format("ADDPFM FILE({0}/{1}) MBR({2}) SRCTYPE({3}) TEXT({4})", //$NON-NLS-1$
				pLibrary, pFileName, pMemberName, pSourceType, text(pDescription)));
	}

	@Override
	public void copySourceFile(IConnection pConnection, String pFromPath, String pToPath) throws Exception {
		QSYSObjectPathName from = new QSYSObjectPathName(pFromPath);
		QSYSObjectPathName to = new QSYSObjectPathName(pToPath);
		// Copies every member into a file of the same members, creating the target file when it is
		// missing and replacing members that already exist.
		executeRemoteCommand(pConnection, MessageFormat.format(
				"CPYF FROMFILE({0}/{1}) TOFILE({2}/{3}) FROMMBR(*ALL) TOMBR(*FROMMBR) MBROPT(*REPLACE) CRTFILE(*YES)", //$NON-NLS-1$
				from.getLibraryName(), from.getObjectName(), to.getLibraryName(), to.getObjectName()));
	}

	@Override
	public void copyMember(IConnection pConnection, String pFromPath, String pToPath) throws Exception {
		QSYSObjectPathName from = new QSYSObjectPathName(pFromPath);
		QSYSObjectPathName to = new QSYSObjectPathName(pToPath);
		// Copies one member; the target member name comes from pToPath and an existing target is
		// replaced.
		executeRemoteCommand(pConnection, MessageFormat.format(
				"CPYSRCF FROMFILE({0}/{1}) TOFILE({2}/{3}) FROMMBR({4}) TOMBR({5}) MBROPT(*REPLACE)", //$NON-NLS-1$
				from.getLibraryName(), from.getObjectName(), to.getLibraryName(), to.getObjectName(), from.getMemberName(),
				to.getMemberName()));
	}

	@Override
	public void clearMember(IConnection pConnection, String pPath) throws Exception {
		QSYSObjectPathName path = new QSYSObjectPathName(pPath);
		executeRemoteCommand(pConnection, MessageFormat.format("CLRPFM FILE({0}/{1}) MBR({2})", //$NON-NLS-1$
				path.getLibraryName(), path.getObjectName(), path.getMemberName()));
	}

	@Override
	public void renameObject(IConnection pConnection, String pPath, String pNewName) throws Exception {
		QSYSObjectPathName path = new QSYSObjectPathName(pPath);
		// The "*" is added in front of the type read from the path, so a ".FILE" path gives
		// OBJTYPE(*FILE).
		executeRemoteCommand(pConnection, MessageFormat.format("RNMOBJ OBJ({0}/{1}) OBJTYPE(*{2}) NEWOBJ({3})", //$NON-NLS-1$
				path.getLibraryName(), path.getObjectName(), path.getObjectType(), pNewName));
	}

	@Override
	public void renameMember(IConnection pConnection, String pPath, String pNewName) {
		QSYSObjectPathName path = new QSYSObjectPathName(pPath);
		try {
			executeRemoteCommand(pConnection, MessageFormat.format("RNMM FILE({0}/{1}) MBR({2}) NEWMBR({3})", //$NON-NLS-1$
					path.getLibraryName(), path.getObjectName(), path.getMemberName(), pNewName));
		} catch (Exception e) {
			// The interface method declares no checked exception, so the failure is wrapped and
			// keeps the host messages as its message.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public void changeObjectDescription(IConnection pConnection, String pPath, String pDescription) throws Exception {
		QSYSObjectPathName path = new QSYSObjectPathName(pPath);
		executeRemoteCommand(pConnection, MessageFormat.format("CHGOBJD OBJ({0}/{1}) OBJTYPE(*{2}) TEXT({3})", //$NON-NLS-1$
				path.getLibraryName(), path.getObjectName(), path.getObjectType(), text(pDescription)));
	}

	@Override
	public void changeMemberDescription(IConnection pConnection, String pPath, String pDescription) throws Exception {
		QSYSObjectPathName path = new QSYSObjectPathName(pPath);
		executeRemoteCommand(pConnection, MessageFormat.format("CHGPFM FILE({0}/{1}) MBR({2}) TEXT({3})", //$NON-NLS-1$
				path.getLibraryName(), path.getObjectName(), path.getMemberName(), text(pDescription)));
	}

	@Override
	public void changeMemberType(IConnection pConnection, String pPath, String pSourceType) throws Exception {
		QSYSObjectPathName path = new QSYSObjectPathName(pPath);
		executeRemoteCommand(pConnection, MessageFormat.format("CHGPFM FILE({0}/{1}) MBR({2}) SRCTYPE({3})", //$NON-NLS-1$
				path.getLibraryName(), path.getObjectName(), path.getMemberName(), pSourceType));
	}

	@Override
	public void deleteSourceMember(IConnection pConnection, String pPath) throws Exception {
		QSYSObjectPathName path = new QSYSObjectPathName(pPath);
		deleteSourceMember(pConnection, path.getLibraryName(), path.getObjectName(), path.getMemberName());
	}

	@Override
	public void deleteSourceMember(IConnection pConnection, String pLibrary, String pFileName, String pMemberName)
			throws Exception {
		executeRemoteCommand(pConnection,
				MessageFormat.format("RMVM FILE({0}/{1}) MBR({2})", pLibrary, pFileName, pMemberName)); //$NON-NLS-1$
	}

	@Override
	public void deleteObject(IConnection pConnection, String pLibrary, String pName, String pType) throws Exception {
		// Upper-casing lets "*file" match. An unsupported type fails before any command runs. The
		// *LIB pattern uses only {1}, so pLibrary is ignored for libraries.
		String command = DELETE_COMMANDS.get(pType.toUpperCase());
		if (command == null)
			throw new Exception(MessageFormat.format(Messages.connutil_delete_objtype_notsupported, pType));
		executeRemoteCommand(pConnection, MessageFormat.format(command, pLibrary, pName));
	}

	@Override
	public void deleteStreamFile(IConnection pConnection, String pPath) throws Exception {
		IFSFile file = new IFSFile(pConnection.getSystem(), pPath);
		// Write access is checked only on the top path; a directory's children are not checked in
		// advance.
		if (!file.canWrite())
			throw new Exception(MessageFormat.format(Messages.connutil_delete_stmf_nowrite_error, pPath));
		delete(file);
	}

	private void delete(IFSFile pFile) throws Exception {
		// Children go first because a directory can only be deleted once it is empty. The first
		// failure throws and leaves anything already deleted gone.
		if (pFile.isDirectory()) {
			IFSFile[] children = pFile.listFiles();
			if (children != null)
				for (IFSFile child : children)
					delete(child);
		}
		if (!pFile.delete())
			throw new Exception(MessageFormat.format(Messages.connutil_delete_stmf_error, pFile.getPath()));
	}

	@Override
	public String getCurrentLibrary(IConnection pConnection) {
		try {
			Job job = new CommandCall(pConnection.getSystem()).getServerJob();
			// When the job has no current library, QGPL is reported, as the host itself does.
			return job.getCurrentLibraryExistence() ? job.getCurrentLibrary() : "QGPL"; //$NON-NLS-1$
		} catch (Exception e) {
			throw new IllegalStateException(MessageFormat.format(Messages.connutil_connect_error, pConnection.getName()), e);
		}
	}

	@Override
	public List<String> getLibraryList(IConnection pConnection) {
		try {
			Job job = new CommandCall(pConnection.getSystem()).getServerJob();
			String[] libraries = job.getUserLibraryList();
			// A null list from the job becomes an empty list, the same as a failure.
			return libraries == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(libraries));
		} catch (Exception e) {
			Debug.getInstance().error(Messages.connutil_retrieve_libl_error, e);
			return new ArrayList<String>();
		}
	}

	/**
	 * Lists the locks on the member with the API QWCLOBJL into a user space in QTEMP of the
	 * command job (format OBJL0100: the lock state is at offset 26 of each entry).
	 */
	@Override
	public boolean isMemberLocked(IConnection pConnection, String pPath, String[] pLockStates) throws Exception {
		AS400 system = pConnection.getSystem();
		QSYSObjectPathName path = new QSYSObjectPathName(pPath);
		// QTEMP belongs to one job. Program call mode makes the user space be created and read in
		// the command server job where QWCLOBJL runs, not in another job.
		UserSpace space = new UserSpace(system, QSYSObjectPathName.toPath("QTEMP", "QWCLOBJL", "USRSPC")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		space.setMustUseProgramCall(true);
		try {
			// replace=true overwrites a space left by an earlier call.
			space.create(10240, true, " ", (byte) 0, "", "*ALL"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} catch (Exception e) {
			throw new Exception(MessageFormat.format(Messages.connutil_member_lock_us_error, pPath), e);
		}
		AS400Text text10 = new AS400Text(10, system);
		AS400Text text20 = new AS400Text(20, system);
		// The six parameters are the qualified space name (10+10 characters), the format, the
		// qualified file as object then library (each padded to 10), the type, the member and an
		// error code of 0. The error code makes errors come back as messages, so run() returns
		// false.
		ProgramParameter[] parameters = new ProgramParameter[] {
				new ProgramParameter(text20.toBytes("QWCLOBJL  QTEMP")), //$NON-NLS-1$
				new ProgramParameter(new AS400Text(8, system).toBytes("OBJL0100")), //$NON-NLS-1$
				new ProgramParameter(text20.toBytes(String.format("%-10s%-10s", path.getObjectName(), path.getLibraryName()))), //$NON-NLS-1$
				new ProgramParameter(text10.toBytes("*FILE")), //$NON-NLS-1$
				new ProgramParameter(text10.toBytes(path.getMemberName())),
				new ProgramParameter(new AS400Bin4().toBytes(0)) };
		ProgramCall program = new ProgramCall(system, "/QSYS.LIB/QWCLOBJL.PGM", parameters); //$NON-NLS-1$
		if (!program.run()) {
			StringBuilder messages = new StringBuilder();
			for (AS400Message message : program.getMessageList())
				messages.append(message.getID()).append(": ").append(message.getText()).append(' '); //$NON-NLS-1$
			throw new Exception(MessageFormat.format(Messages.connutil_member_lock_pgm_error, pPath) + " " + messages); //$NON-NLS-1$
		}
		try {
			AS400Bin4 bin4 = new AS400Bin4();
			// The header gives, at 124, 132 and 136, the start of the list, the entry count and
			// the entry size. With offset 256 and size 64, entry 2 is read at 256 + 2*64 = 384.
			byte[] header = new byte[140];
			space.read(header, 0);
			int offset = bin4.toInt(header, 124);
			int count = bin4.toInt(header, 132);
			int size = bin4.toInt(header, 136);
			List<String> states = Arrays.asList(pLockStates);
			byte[] entry = new byte[size];
			for (int i = 0; i < count; i++) {
				space.read(entry, offset + i * size);
				// The lock state is the 10 characters at offset 26, trimmed, so "*EXCL     "
				// matches "*EXCL". The comparison is exact and case-sensitive, and the first match
				// ends the scan.
				String state = ((String) text10.toObject(entry, 26)).trim();
				if (states.contains(state))
					return true;
			}
			return false;
		} catch (Exception e) {
			throw new Exception(MessageFormat.format(Messages.connutil_member_lock_retrieval_error, pPath), e);
		}
	}

	@Override
	public StringBuilder loadIFSFile(IConnection pConnection, String pPath, String pEncoding) throws IOException {
		IFSFile file = new IFSFile(pConnection.getSystem(), pPath);
		StringBuilder content = new StringBuilder();
		// With no encoding, IFSFileReader converts from the file's CCSID; otherwise the raw bytes
		// are decoded with the given Java charset.
		try (Reader reader = new BufferedReader(pEncoding == null ? new IFSFileReader(file)
				: new InputStreamReader(new IFSFileInputStream(file), pEncoding))) {
			char[] buffer = new char[8192];
			int read;
			while ((read = reader.read(buffer)) >= 0)
				content.append(buffer, 0, read);
		} catch (AS400SecurityException e) {
			// Only the security exception needs wrapping; other read failures are already
			// IOExceptions.
			throw new IOException(e.getMessage(), e);
		}
		return content;
	}

	/**
	 * @return the text as quoted CL string
	 */
	private static String text(String pText) {
		// Doubles the quotes and wraps the text in them, so "It's" becomes 'It''s' and null
		// becomes ''.
		return "'" + (pText == null ? "" : pText.replace("'", "''")) + "'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}
}
