/*
 * Reads a compiler event file from the host and turns it into an EventFile of file ids, paths and
 * message entries, and can remove the event file member afterwards. loadEventFile looks up the
 * workspace store and connection utilities services, then sends a path under /QSYS.LIB to a
 * record-based reader of the database member and any other path to a line-based reader of a stream
 * file. Each record is handled by its leading keyword: TIMESTAMP sets the creation date, FILEID
 * registers a source file and ERROR adds an entry tied to that file id. deleteEventFile uses the
 * utilities looked up during loading.
 */
package synetia.ui.eventfile;

import com.ibm.as400.access.AS400Exception;
import com.ibm.as400.access.MemberDescription;
import com.ibm.as400.access.MemberList;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.SequentialFile;
import com.calnemex.common.util.ServiceUtils;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Scanner;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.common.model.IWorkspaceStore;
import synetia.connection.api.IConnectionUtilities;
import synetia.ui.api.EventFile;
import synetia.ui.api.EventFileEntry;
import synetia.ui.api.IEventFileLoader;
import synetia.ui.debug.Option;

public class EventFileLoader implements IEventFileLoader {

	private static final String SPACE = " ";
	/**
	 * Pattern for the compact year-to-second token of a TIMESTAMP record.
	 */
	private static SimpleDateFormat compileResultTimestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	private Debug logger = Debug.getInstance();

	IWorkspaceStore fStore;

	/**
	 * Assigned in loadEventFile; deleteEventFile reads it, so a loadEventFile call on the same
	 * instance has to come first.
	 */
	IConnectionUtilities fUtils;

	@Override
	public EventFile loadEventFile(IConnection conn, String ifsPath) {
		logger.debug(Option.compile, "Loading event file " + ifsPath);
		fStore = ServiceUtils.getOSGiService(this.getClass(), IWorkspaceStore.class);
		fUtils = ServiceUtils.getOSGiService(this.getClass(), IConnectionUtilities.class);
		// The prefix check ignores case and surrounding blanks, so " /qsys.lib/..." also takes the
		// record-based path.
		if (ifsPath.trim().toUpperCase().startsWith("/QSYS.LIB")) {
			return loadQSysEventFile(conn, ifsPath);
		} else {
			return loadIfsEventFile(conn, ifsPath);
		}
	}

	/**
	 * Removes the member named in the QSYS path, then deletes the whole file only when no members
	 * remain; a failure in either command or in the member listing is logged and not rethrown.
	 */
	public void deleteEventFile(IConnection connection, String ifsPath) {		
		try {
			fUtils.executeRemoteCommand(connection, buildRemoveEventFileMemberCommand(ifsPath));
			// Every member of the file is listed after the remove command, so an empty list means
			// the file has no members left.
			QSYSObjectPathName memberPath = new QSYSObjectPathName(ifsPath);
			MemberList memberList = new MemberList(connection.getSystem(), memberPath.getLibraryName(),
					memberPath.getObjectName());
			// Only the member name attribute is requested, since only the number of members is
			// used.
			memberList.addAttribute(MemberDescription.MEMBER_NAME);
			memberList.load();
			MemberDescription[] memberDescriptions = memberList.getMemberDescriptions();
			if (memberDescriptions == null || memberDescriptions.length == 0) {
				String removeCommand = buildRemoveEventFileCommand(ifsPath);
				fUtils.executeRemoteCommand(connection, removeCommand);
			}
		} catch (Exception e) {
			logger.error("Could not delete event file " + ifsPath, e);
		}
	}

	private EventFile loadIfsEventFile(IConnection pConn, final String pIfsPath) {
		try {
			StringBuilder file = fUtils.loadIFSFile(pConn, pIfsPath, null);
			EventFile eventFile = new EventFile();
			Scanner scanner = new Scanner(file.toString());
			while (scanner.hasNextLine()) {
				final String line = scanner.nextLine();
				String[] split = line.split(":");
				// TODO: This does not cover filenames with a ":"
				if (split.length == 3) {
					EventFileEntry entry = new EventFileEntry();
					String fileName = split[0];
					String lineNumber = split[1];
					String sourceLine = split[2];
					// The file name's hashCode serves as the file id, so all entries of one file
					// share an id and addFile is called again for each of them.
					eventFile.addFile(fileName.hashCode(), fileName);
					// A non-numeric line number throws NumberFormatException, which is not caught
					// here and reaches the caller.
					entry.setLine(Integer.parseInt(lineNumber));
					entry.setMessage(sourceLine);
					entry.setFileId(fileName.hashCode());
					eventFile.addEntry(entry);
				}
			}
			return eventFile;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an IOException or SecurityException, and the caller then gets null.
		return null;
	}

	/**
	 * Returns null when the file cannot be read, except for the not-found message, which becomes a
	 * NoEventFileException carrying the member name.
	 */
	private EventFile loadQSysEventFile(IConnection conn, final String ifsPath) {
		EventFile result = null;
		try {
			SequentialFile eventFile = new SequentialFile(conn.getSystem(), ifsPath);
			// Takes the record format from the file on the host, which readAll needs to build the
			// records.
			eventFile.setRecordFormat();
			com.ibm.as400.access.Record[] records = eventFile.readAll();

			result = parseEventFileRecords(records);
			result.setConnection(conn);
			result.setIfsPath(ifsPath);

		} catch (AS400Exception ae) {
			// For this message ID the log reports that *EVENTF was not a compiler option, and the
			// result stays null.
			if (ae.getAS400Message().getID().equals("CPF4102")) {
				logger.debug(Option.compile, "*EVENTF not specified as compiler option.");
			} else if (ae.getAS400Message().getID().equals("CPF3012")) {
				logger.debug(Option.compile,
						MessageFormat.format("Event file {0} not found. Error: {1}", ifsPath, ae.getMessage()));
				QSYSObjectPathName qsysPath = new QSYSObjectPathName(ifsPath);
				// Thrown from inside a catch block, so the generic catch below does not handle it
				// and it reaches the caller of loadEventFile.
				throw new NoEventFileException(qsysPath.getMemberName());
			} else {
				logger.error("Could not load event file at " + ifsPath, ae);
			}
		} catch (Exception e) {
			logger.error("Remote Search? Could not load event file at " + ifsPath, e);
		}
		return result;
	}

	/**
	 * Each record's first field holds one text line; a line that fails to parse is logged with its
	 * index and skipped, so the result keeps every entry that did parse.
	 */
	private EventFile parseEventFileRecords(com.ibm.as400.access.Record[] records) {
		EventFile result = new EventFile();
		logger.debug(Option.compile, records.length + " event file entries");
		for (int i = 0; i < records.length; i++) {
			try {
				String line = (String) records[i].getField(0);
				// Branch order matters: FILEIDCONT is tested before FILEID, which is also its
				// prefix, so continuation lines are ignored instead of being parsed as FILEID
				// lines.
				if (line.startsWith("TIMESTAMP")) {
					String[] parts = line.split(SPACE);
					// Token 3 of the line split on single spaces is the timestamp; consecutive
					// spaces would produce empty tokens and shift this index.
					String stringTimestamp = parts[3];
					result.setCreated(compileResultTimestampFormat.parse(stringTimestamp));
				} else if (line.startsWith("PROCESSOR") || line.startsWith("FILEIDCONT")) {
					// ignore
				} else if (line.startsWith("FILEID")) {
					// TODO: Review: Why 27 chars?
					String[] parts = line.substring(0, 27).split(SPACE);
					// Within the first 27 characters, split on single spaces, token 6 is the file
					// id and token 8 the length of the path, which is cut from column 28 onward
					// and then converted to an IFS path.
					int fileId = Integer.parseInt(parts[6]);
					int filePathLength = Integer.parseInt(parts[8]);
					String filePath = line.substring(28, 28 + filePathLength);
					filePath = convertQsysPathToIfsPath(filePath);
					result.addFile(fileId, filePath);
					logger.debug(Option.compile, "Event file entries for file " + filePath);
				} else if (line.startsWith("FILEEND")) {
					// ignore
				} else if (line.startsWith("ERROR")) {
					// Characters 11 to 64 are split on single spaces; tokens 1, 3, 5 and 7 give
					// file id, line, start and end column, and token 8 the message id.
					String[] parts = line.substring(11, 65).split(SPACE);
					// For FNDSTR the later tokens are shifted left by one, so severity code, level
					// and message length come from tokens 10, 11 and 12 instead of 9, 10 and 11.
					if (parts[8].equals("FNDSTR")) {
						parts[9] = parts[10];
						parts[10] = parts[11];
						parts[11] = parts[12];
					}
					EventFileEntry entry = new EventFileEntry();
					entry.setFileId(Integer.parseInt(parts[1]));
					entry.setLine(Integer.parseInt(parts[3]));
					entry.setColumnStart(Integer.parseInt(parts[5]));
					entry.setColumnEnd(Integer.parseInt(parts[7]));
					entry.setMessageId(parts[8]);
					entry.setSeverityCode(parts[9]);
					entry.setSeverityLevel(Integer.parseInt(parts[10]));
					int messageLength = Integer.parseInt(parts[11]);

					// The message text starts at column 65 and runs for the parsed message length.
					entry.setMessage(line.substring(65, 65 + messageLength));

					result.addEntry(entry);
					logger.debug(Option.compile, MessageFormat.format("String selection at line {0} offset {1}",
							entry.getLine(), entry.getColumnStart()));
				} else if (line.startsWith("PROGRAM") || line.startsWith("MAPDEFINE") || line.startsWith("MAPSTART")
						|| line.startsWith("MAPEND") || line.startsWith("FEEDBACK")) {
					// ignore
				} else {
					// Unknown record types are logged and skipped, not treated as errors.
					logger.info(Option.compile, "Unsupported event file line: " + line);
				}
			} catch (Exception e) {
				logger.error(MessageFormat.format("Skipped line {0} of the event file.", i), e);
			}
		}
		return result;
	}

	private String buildRemoveEventFileMemberCommand(String ifsPath) {
		QSYSObjectPathName memberPath = new QSYSObjectPathName(ifsPath);
		// Trims each part, so "/QSYS.LIB/MYLIB.LIB/MYFILE.FILE/MYMBR.MBR" gives RMVM
		// FILE(MYLIB/MYFILE) MBR(MYMBR).
		return "RMVM FILE(" + memberPath.getLibraryName().trim() + "/" + memberPath.getObjectName().trim()
				+ ") MBR(" + memberPath.getMemberName().trim() + ")";
	}

	private String buildRemoveEventFileCommand(String ifsPath) {
		QSYSObjectPathName filePath = new QSYSObjectPathName(ifsPath);
		// Deletes the whole file, including any members still in it.
		return "DLTF FILE(" + filePath.getLibraryName().trim() + "/" + filePath.getObjectName().trim() + ")";
	}

	/**
	 * Converts a path of the form LIBRARY/FILE(MEMBER) to an IFS path. Paths
	 * that already start with "/" are returned unchanged.
	 * 
	 * @param path path in the form LIBRARY/FILE(MEMBER) or an IFS path
	 * @return IFS path
	 */
	public static String convertQsysPathToIfsPath(String path) {
		if (path.startsWith("/")) {
			return path;
		}
		// Splits on parentheses and slash into at most four parts: "MYLIB/MYFILE(MYMBR)" gives
		// MYLIB, MYFILE, MYMBR and an empty trailing part, and toPath turns the first three into
		// /QSYS.LIB/MYLIB.LIB/MYFILE.FILE/MYMBR.MBR.
		String[] parts = path.split("[\\(\\)\\/]", 4);

		return QSYSObjectPathName.toPath(parts[0], parts[1], parts[2], "MBR");
	}

}
