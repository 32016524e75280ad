/*
 * Runs a text search on an IBM i host over an IConnection and collects the hits into a
 * SearchResult. run first expands the query into a list of paths: the source files of one library
 * or all libraries, or IFS directories down to a chosen depth. For each path it issues either a
 * FNDSTRPDM command or a QSH grep command, both writing into one shared result location, and reads
 * that location back through IEventFileLoader before the next path is searched. For grep results,
 * the match columns are computed here from the search string. The injected services must be set
 * before run is called, and each run rebuilds the SearchResult.
 */
package synetia.ui.search;

import com.ibm.as400.access.QSYSObjectPathName;

import jakarta.inject.Inject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.SourceFile;
import synetia.common.model.StreamFile;
import synetia.connection.api.IConnectionUtilities;
import synetia.i18n.Messages;
import synetia.ui.api.EventFile;
import synetia.ui.api.EventFileEntry;
import synetia.ui.api.IEventFileLoader;
import synetia.ui.api.WorkspaceUtil;
import synetia.ui.search.debug.Option;
import synetia.ui.util.DirectoryLoader;
import synetia.ui.util.ObjectLoader;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;

@SuppressWarnings("restriction")
public class RemoteSearchQuery {

	/** Represents the search command to search in the pdm search engine */
	private static final String FNDSTR_TEMPLATE = "FNDSTRPDM STRING({0}) FILE({1}/{2}) MBR({3}) CASE({4}) COL({5} {6}) OPTION(*NONE) PARM(*EVENTF) PRTRCDS(*ALL *CHAR)";

	private static final String ROOT = "/";

	private static final String FIRST_COLUMN = "1";
	private static final String ASTRSK = "*";
	private static final String MBR = "MBR";
	private static final String EVFEVENT = "EVFEVENT";
	private static final String QGPL = "QGPL";
	private static final String QSYSLIB = "/QSYS.LIB";
	private static final String EMPTY = "";
	private static final String MATCH_CASE = "*MATCH";
	private static final String IGNORE_CASE = "*IGNORE";
	private static final String ALL = "*ALL";
	private static final String SEARCH_RECORD_LENGTH = "*RCDLEN";

	/**
	 * Creation time in milliseconds; equals and hashCode compare only this value, so the search
	 * parameters play no part in identity.
	 */
	private final long fId;

	private Debug logger = Debug.getInstance();

	@Inject
	private IEventFileLoader eventFileLoader;
	@Inject
	private IWorkspaceStore fWorkSpaceStore;
	@Inject
	private IEclipseContext fContext;
	@Inject
	private IConnectionUtilities fConUtils;

	/**
	 * Created lazily by getSearchResult or run; getLabel reads its match count, so one of those
	 * must have been called first.
	 */
	private SearchResult rs = null;
	private IConnection fConnection;
	private String fSearchString;
	private String fSearchLibrary;
	private String fSearchFile;
	private String fSearchMember;
	private boolean fCaseSensitive;
	/**
	 * True for the constructor without a range; the ranged constructor sets it false, and only
	 * then are fRangeFrom and fRangeTo used, either as FNDSTRPDM COL values or as a grep column
	 * prefix.
	 */
	private boolean fSearchAllColumns = true;
	private int fRangeFrom = 1;
	private int fRangeTo = 100;
	private String fSearchDirectory;
	/**
	 * 1 selects FNDSTRPDM, 2 selects the grep in /usr/bin, and any other value selects the grep in
	 * /QOpenSys/pkgs/bin, as chosen in search.
	 */
	private int fSearchEngine;
	/**
	 * Number of directory levels below fSearchDirectory to list; 0 means the directory alone, and
	 * -1 means unlimited, which for engine 3 is left to grep -r.
	 */
	private int fSearchDepth;

	/**
	 * Searches every column of each record; the search string is trimmed here, while the ranged
	 * constructor keeps it as given.
	 */
	public RemoteSearchQuery(IConnection conn, String searchString, int pSearchEngine, String pSearchDirectory, int pSearchDepth, String searchLibrary,
			String searchFile, String searchMember, boolean caseSensitive) {
		fId = System.currentTimeMillis();
		this.fConnection = conn;
		this.fSearchString = searchString.trim();
		this.fSearchEngine = pSearchEngine;
		this.fSearchDirectory = pSearchDirectory;
		this.fSearchDepth = pSearchDepth;
		this.fSearchLibrary = searchLibrary;
		this.fSearchFile = searchFile;
		this.fSearchMember = searchMember;
		this.fCaseSensitive = caseSensitive;
		this.fSearchAllColumns = true;
	}

	/**
	 * Restricts matches to those starting within columns rangeFrom to rangeTo, both counted from
	 * 1.
	 */
	public RemoteSearchQuery(IConnection conn, String searchString, int pSearchEngine, String pSearchDirectory, int pSearchDepth, String searchLibrary,
			String searchFile, String searchMember, boolean caseSensitive, int rangeFrom, int rangeTo) {
		fId = System.currentTimeMillis();
		this.fConnection = conn;
		this.fSearchString = searchString;
		this.fSearchEngine = pSearchEngine;
		this.fSearchDirectory = pSearchDirectory;
		this.fSearchDepth = pSearchDepth;
		this.fSearchLibrary = searchLibrary;
		this.fSearchFile = searchFile;
		this.fSearchMember = searchMember;
		this.fCaseSensitive = caseSensitive;
		this.fRangeFrom = rangeFrom;
		this.fRangeTo = rangeTo;
		this.fSearchAllColumns = false;
	}

	public boolean canRerun() {
		return true;
	}

	public boolean canRunInBackground() {
		return true;
	}

	/**
	 * Directory searches show the match count and the directory; member searches show string,
	 * count, library, file and member through String.format placeholders.
	 */
	public String getLabel() {
		if (isSearchDirectory()) {
			return MessageFormat.format(Messages.search_query_labeldir, rs.getMatchCount(), fSearchDirectory);
		} else
			return String.format(Messages.search_query_label, fSearchString, rs.getMatchCount(), fSearchLibrary, fSearchFile, fSearchMember);
	}

	/**
	 * Returns the same instance on every call, so callers and run share one result.
	 */
	public SearchResult getSearchResult() {
		if (rs == null)
			rs = new SearchResult(this);
		return rs;
	}

	public IStatus run(IProgressMonitor progressMonitor) throws OperationCanceledException {
		List<EventFile> results = new ArrayList<EventFile>();

		SubMonitor monitor = SubMonitor.convert(progressMonitor, String.format(Messages.search_query_monitor_title, fSearchString), 100);

		monitor.subTask(Messages.search_query_subtask);

		// Checked before the connection, so an empty string fails with an ERROR status, while a
		// closed connection yields only INFO.
		if (fSearchString.isEmpty()) {
			logger.error(Option.search, "The search string must not be empty.");
			return new Status(IStatus.ERROR, "synetia.ui.search", Messages.search_query_empty);
		}

		if (!fConnection.isConnected()) {
			logger.error(Option.search, "Could not execute search action because the connection is closed.");
			return new Status(IStatus.INFO, "synetia.ui.search", Messages.search_query_closedconn);
		}

		// One result location is reused for every path. For PDM it is member EVFEVENT/EVFEVENT in
		// the current library, cleared before each path; otherwise it is a per-user file under /tmp.
		// Each search overwrites it, so it must be parsed before the next path is searched.
		String eventFilePath = fSearchEngine == 1 ? createEventFile() : createGrepFile();

		monitor.worked(1);

		monitor.subTask(Messages.search_query_subtask2);

		String[] ifsPaths = null;

		// A failure while listing paths ends the run before any search command is sent, with the
		// monitor marked canceled and the exception carried in the ERROR status.
		try {
			// 1. Build a list of all files and objects that must be searched
			ifsPaths = getSourceFilePaths(monitor);
		}
		catch (Exception e) {
			logger.error("Could not load source file member list.", e);
			monitor.setCanceled(true);
			monitor.done();
			return new Status(IStatus.ERROR, "synetia.ui.search", Messages.search_query_nomemberlist, e);
		}

		monitor.worked(10);
		monitor.subTask(Messages.search_query_subtask3);

		// 2. Search + parse event file for each and every source file member
		SubMonitor findStringMonitor = SubMonitor.convert(monitor, ifsPaths.length);
		monitor.setWorkRemaining(ifsPaths.length);
		// The loop stops at the next path once the monitor is canceled; hits parsed up to that
		// point still go into the result below.
		for (int i = 0; i < ifsPaths.length && !monitor.isCanceled(); i++) {

			findStringMonitor.subTask(String.format(Messages.search_query_subtask4, ifsPaths[i]));

			// issue FNDSTRPDM or grep
			if (fSearchEngine == 1 && i > 0)
				createEventFile();
			// For PDM, the member was cleared when eventFilePath was computed and is cleared again
			// before every later path, so each parse sees only the hits of this path.
			search(ifsPaths[i], eventFilePath);

			// The current path is passed along so every entry can be tied back to what was
			// searched; a null return adds nothing for this path.
			EventFile eventFile = parseEventFile(eventFilePath, ifsPaths[i]);

			if (eventFile != null)
				results.add(eventFile);
			else
				logger.debug(Option.search, "Could not load serch result from event file of " + ifsPaths[i]);

			findStringMonitor.worked(1);
		}

		findStringMonitor.worked(1);
		monitor.subTask(Messages.search_query_subtask5);

		// 3. Create the search result set
		if (rs == null)
			rs = new SearchResult(this);
		// Clearing first makes a rerun replace the earlier hits instead of adding to them.
		rs.removeAll();

		// Each entry becomes one match, so two paths with 3 and 2 entries give a match count of 5.
		for (int i = 0; i < results.size(); i++) {
			EventFile file = results.get(i);
			if (file != null) {
				EventFileEntry[] entries = file.getEntries();
				for (int j = 0; j < entries.length; j++)
					rs.addMatch(new EventFileEntryMatch(entries[j]));
			}
		}

		monitor.worked(1);
		monitor.done();
		return new Status(IStatus.OK, "synetia.ui.search", Messages.search_query_finished);
	}

	private String createGrepFile() {
		// The name depends only on the user name, so every grep search by that user on this host
		// writes to the same file.
		return MessageFormat.format("/tmp/miw_searchresult_{0}.txt", fConnection.getUsername());
	}

	private String createEventFile() {
		// Resolved on each call, so the member lives in whatever the current library is at that
		// moment; getPath gives the /QSYS.LIB form of library, file and member.
		String currentLibrary = fConUtils.getCurrentLibrary(fConnection);
		QSYSObjectPathName eventFile = new QSYSObjectPathName(currentLibrary, EVFEVENT, EVFEVENT, MBR);

		try {
			// 1. Clear old search results
			logger.debug(Option.search, "Clearing event file: " + getClearEventFileCommand(eventFile));
			fConUtils.executeRemoteCommand(fConnection, getClearEventFileCommand(eventFile));
		}
		catch (Exception e) {
			// A failed clear is only logged; the path is returned regardless and the search still
			// runs against it.
			logger.debug(Option.search, "Event file not cleared due to: " + e.getMessage());
		}

		return eventFile.getPath();
	}

	private EventFile parseEventFile(String eventFilePath, String pIfsPath) {

		EventFile eventFile = null;

		try {
			// Any load error leaves eventFile null, which run treats as no hits for this path.
			eventFile = eventFileLoader.loadEventFile(fConnection, eventFilePath);
		}
		catch (Exception e) {
			// event file could not be loaded; null is returned
		}

		if (eventFile != null) {
			eventFile.setConnection(fConnection);
			eventFile.setIfsPath(pIfsPath);

			// When the version is below 730, PDM messages are kept as loaded; grep entries always
			// go through the column matching below.
			if (fConnection.getSystemVersion() >= 730 && fSearchEngine == 1) {

				// Remove the search string and the following character at the beginning of the message

				for (final EventFileEntry entry : eventFile.getEntries()) {
					// For search string abc and message "abc X=1", 3 + 1 = 4 characters are
					// dropped, leaving "X=1".
					entry.setMessage(entry.getMessage().substring(fSearchString.length() + 1));
				}

			}
			else if (fSearchEngine != 1) {
				Pattern pattern;
				try {
					// The search string is used as a Java regex, with (?i) prefixed when case is
					// ignored; a string that is not a valid regex falls back to a literal match
					// through Pattern.quote.
					pattern = Pattern.compile(fCaseSensitive ? fSearchString : "(?i)" + fSearchString);
				}
				catch (PatternSyntaxException e) {
					pattern = Pattern.compile(fCaseSensitive ? Pattern.quote(fSearchString) : "(?i)" + Pattern.quote(fSearchString));
				}
				// Match column start and end

				for (EventFileEntry entry : eventFile.getEntries()) {
					Matcher matcher = pattern.matcher(entry.getMessage());
					// Each find overwrites the columns, so an entry with several hits keeps those
					// of the last one; for "a foo" and pattern foo, the start is 2 + 1 = 3 and the
					// end 5 + 1 = 6.
					while (matcher.find()) {
						entry.setColumnStart(matcher.start() + 1); // Columns start on 1
						entry.setColumnEnd(matcher.end() + 1);
					}
				}
			}
		}

		return eventFile;
	}

	/**
	 * Directory mode is chosen whenever fSearchDirectory is not blank; otherwise the library, file
	 * and member fields drive the list. Whatever the store or loaders throw is passed on, and run
	 * turns it into an ERROR status.
	 */
	private String[] getSourceFilePaths(SubMonitor pMonitor) throws Exception {
		ArrayList<String> ifsPaths = new ArrayList<String>();

		if (isSearchDirectory()) {
			logger.debug(Option.search, MessageFormat.format("Searching {0} levels in {1}", fSearchDepth, fSearchDirectory));
			// grep -r recurses by itself, so for engine 3 with unlimited depth the start directory
			// is the only path.
			if (fSearchEngine == 3 && fSearchDepth == -1) {
				ifsPaths.add(fSearchDirectory);
			}
			else {
				// For the root, every top-level directory except /QSYS.LIB is expanded separately,
				// which keeps library objects out of a directory search.
				if (fSearchDirectory.equalsIgnoreCase(ROOT)) {

					List<IRemoteObject> files = fWorkSpaceStore.getStreamFiles(fConnection, ROOT);
					for (IRemoteObject stmf : files) {
						if (((StreamFile) stmf).isDirectory() && !stmf.getPath().startsWith(QSYSLIB))
							ifsPaths.addAll(getDirectories(pMonitor, stmf.getPath()));
					}

				}
				else {
					ifsPaths.addAll(getDirectories(pMonitor, fSearchDirectory));
				}
			}
		}
		else {
			// *ALL walks every library the workspace store returns for the connection, in that
			// order.
			if (fSearchLibrary.equalsIgnoreCase(ALL)) {
				for (IRemoteObject remoteObject : fWorkSpaceStore.getLibraries(fConnection)) {
					pMonitor.setTaskName(MessageFormat.format(Messages.search_query_load_lib, remoteObject.getName()));
					ifsPaths.addAll(getLibraryPaths(remoteObject.getName()));
				}
			}
			else {
				pMonitor.setTaskName(MessageFormat.format(Messages.search_query_load_lib, fSearchLibrary));
				ifsPaths.addAll(getLibraryPaths(fSearchLibrary));
			}
		}

		return ifsPaths.toArray(new String[ifsPaths.size()]);
	}

	/**
	 * Collects pSearchDirectory and its subdirectories breadth first, one level per loop pass:
	 * with depth 2, pass one adds the direct children and pass two adds the grandchildren, after
	 * which the counter reaches 0.
	 */
	private List<String> getDirectories(SubMonitor pMonitor, String pSearchDirectory) {
		List<String> result = new ArrayList<String>();
		result.add(pSearchDirectory);

		// With fSearchDepth 0 only pSearchDirectory itself is returned;
		// a negative depth descends until no more subdirectories are found
		int counter = fSearchDepth;
		List<StreamFile> run = new ArrayList<StreamFile>();
		run.addAll(getSubDirectories(pSearchDirectory));

		// A negative depth counts down away from zero, so the loop ends only when a level has no
		// subdirectories, or after 99 passes, once the counter falls below -99.
		while (counter != 0) {
			if (counter < -99) {
				logger.warning("Stopping at 99 search recursions", null);
				break;
			}

			List<StreamFile> newRun = new ArrayList<StreamFile>();
			for (StreamFile file : run) {
				pMonitor.setTaskName(MessageFormat.format(Messages.search_query_loading_dir, file.getPath()));
				result.add(file.getPath());// Recursion n , Add
				// The children of the level being added are listed even on the last pass, so one
				// level beyond the depth is loaded but not returned.
				newRun.addAll(getSubDirectories(file.getPath())); // Recursion n+1 , Extend
			}

			counter--;
			if (counter == -1)
				return result; // Stop searching
			run = newRun; // Next recursion
			if (run.isEmpty())
				return result;
		}

		return result;
	}

	/**
	 * Returns the IFS paths of the source files in one library that match fSearchFile; "*" and
	 * "*ALL" match every source file, and any other value must equal the name, ignoring case.
	 */
	private List<String> getLibraryPaths(String pSearchLibrary) {
		ArrayList<String> ifsPaths = new ArrayList<String>();
		IRemoteObject library = fWorkSpaceStore.getLibrary(fConnection, pSearchLibrary);
		if (library == null) {
			// A library not yet in the store is loaded by its /QSYS.LIB path and then looked up
			// again.
			WorkspaceUtil.load(fConnection, MessageFormat.format("/QSYS.LIB/{0}.LIB", pSearchLibrary.trim()));
			library = fWorkSpaceStore.getLibrary(fConnection, pSearchLibrary);
		}

		// Objects are fetched synchronously, with a fresh source id, so that getObjects below sees
		// the library's contents.
		if (!library.areChildrenLoaded()) {

			ObjectLoader loader = ContextInjectionFactory.make(ObjectLoader.class, fContext);
			loader.setLibrary(library);
			loader.setSourceId(System.currentTimeMillis());
			loader.run(new NullProgressMonitor());
		}

		for (IRemoteObject remote : fWorkSpaceStore.getObjects(library)) {
			if (remote instanceof SourceFile) {
				if (ASTRSK.equals(fSearchFile) || ALL.equals(fSearchFile) || fSearchFile.equalsIgnoreCase(remote.getName()))
					ifsPaths.add(remote.getPath());
			}
		}
		return ifsPaths;
	}

	private List<StreamFile> getSubDirectories(String pDirectory) {
		List<StreamFile> result = new ArrayList<StreamFile>();
		IRemoteObject dir = fWorkSpaceStore.get(fConnection, pDirectory);
		// Loads the folder and its children first (a folder not opened in the explorer is not in the
		// store yet), because getStreamFiles reads only what the workspace store already holds.
		if (dir == null || !dir.areChildrenLoaded()) {
			dir = WorkspaceUtil.load(fConnection, pDirectory);
		}
		// load returns a folder whose parent was loaded already without listing its children
		if (dir instanceof StreamFile && ((StreamFile) dir).isDirectory() && !dir.areChildrenLoaded()) {
			IEclipseContext loaderContext = EclipseContextFactory.create();
			loaderContext.set(IConnection.class, fConnection);
			loaderContext.set(StreamFile.class, (StreamFile) dir);
			loaderContext.set("synetia.ui.source.id", Long.valueOf(System.currentTimeMillis()));
			ContextInjectionFactory.make(DirectoryLoader.class, fContext, loaderContext).run(new NullProgressMonitor());
		}
		// Only directories are returned; plain stream files are left out.
		for (IRemoteObject remoteObject : fWorkSpaceStore.getStreamFiles(fConnection, pDirectory)) {
			logger.debug(Option.search, "getDirectories: " + remoteObject);
			if (remoteObject instanceof StreamFile) {
				if (((StreamFile) remoteObject).isDirectory()) {
					result.add((StreamFile) remoteObject);
				}
			}
		}
		return result;
	}

	private boolean search(String ifsPath, String pEventFile) {

		logger.debug(Option.search,
				MessageFormat.format("START Searching path {0} (search engine={1} 1=PDM, 2=oldgrep, 3=newgrep)", ifsPath, fSearchEngine));

		// buildFindStringCommand takes no result path; only the grep builders name pEventFile as
		// the target of the output redirection.
		String command = fSearchEngine == 1 ? buildFindStringCommand(ifsPath) : fSearchEngine == 2 ? buildOldGrepCommand(ifsPath, pEventFile)
				: buildNewGrepCommand(ifsPath, pEventFile);

		try {
			logger.debug(Option.search, "Executing search command: " + command);
			fConUtils.executeRemoteCommand(fConnection, command);
		}
		catch (Exception e) {
			logger.error("Could not execute command: " + command, e);
			// On failure the error is logged and false is returned; the finally block logs the END
			// line in both cases.
			return false;
		}
		finally {
			logger.debug(Option.search, MessageFormat.format("END Searching path {0} ({1})", ifsPath, command));
		}

		return true;
	}

	private String getClearEventFileCommand(QSYSObjectPathName pEventfile) {
		// Trims the padded name parts, so the command reads, for example, CLRPFM
		// FILE(MYLIB/EVFEVENT) MBR(EVFEVENT).
		return MessageFormat.format("CLRPFM FILE({0}/{1}) MBR({2})", pEventfile.getLibraryName().trim(), pEventfile.getObjectName().trim(),
				pEventfile.getMemberName().trim());
	}

	private String buildFindStringCommand(String ifsPath) {
		// The library and file names come from the QSYS path of the source file; the member comes
		// from fSearchMember, not from the path.
		QSYSObjectPathName path = new QSYSObjectPathName(ifsPath);

		String member = fSearchMember;

		// Special internal sign for all members
		if (fSearchMember.trim().equals("*"))
			member = ALL; // *ALL

		String caseSensitiveString;

		if (fCaseSensitive)
			caseSensitiveString = MATCH_CASE;
		else
			caseSensitiveString = IGNORE_CASE;

		String rangeFromString;
		String rangeToString;

		// All-columns searches run from column 1 to *RCDLEN; otherwise the range is passed as
		// numbers, for example COL(5 10).
		if (fSearchAllColumns) {
			rangeFromString = FIRST_COLUMN;
			rangeToString = SEARCH_RECORD_LENGTH; // max length of physical file record length
		}
		else {
			rangeFromString = String.valueOf(fRangeFrom);
			rangeToString = String.valueOf(fRangeTo);
		}

		String quoted = quoteSearchString(false);

		// Example with all columns, case ignored, member ABC and string abc: STRING('abc')
		// FILE(LIB/SRC) MBR(ABC) CASE(*IGNORE) COL(1 *RCDLEN).
		String command = MessageFormat.format(FNDSTR_TEMPLATE, quoted, path.getLibraryName().trim(), path.getObjectName(), member, caseSensitiveString,
				rangeFromString, rangeToString);

		return command;
	}

	/**
	 * For PDM, each ' becomes '' and the text is wrapped in '; "abc" becomes 'abc' and a'b becomes
	 * 'a''b'. For grep, ' becomes '\'' for the shell, then every ' is
	 * doubled for the CL string: a'b becomes a''\''''b.
	 */
	private String quoteSearchString(boolean pGrep) {
		String quoted = pGrep ? fSearchString.replace("'", "'\\''").replace("'", "''") : fSearchString.replaceAll("'", "''");
		if (pGrep)
			return quoted;

		return MessageFormat.format("''{0}''", quoted);
	}

	private String buildNewGrepCommand(String ifsPath, String pSearchResultFile) {

		String directory = ifsPath.trim();
		if (!directory.endsWith(ASTRSK))
			directory = directory + "/" + ASTRSK;

		String options = EMPTY;
		// For example, ignoring case with depth -1 gives -nir, and a case-sensitive limited search
		// gives plain -n.
		if (!fCaseSensitive)
			options = options + "i";
		if (fSearchDepth == -1)
			options = options + "r";

		String searchString = quoteSearchString(true);
		// The column prefix is joined to the already quoted search string, so it lands inside the
		// same shell quotes.
		if (!fSearchAllColumns)
			searchString = columnRange() + searchString;

		// In this pattern '' yields ', so CMD('...') wraps the whole shell line and '''' yields
		// the shell quotes around the search string. The i flag is added when case is ignored, and
		// r when depth is unlimited.
		// Here and in the other grep commands, /dev/null as a second file makes grep name the file
		// of each match also when the glob matches a single file.
		String command = MessageFormat.format("QSH CMD(''/QOpenSys/pkgs/bin/grep -n{0} ''''{1}'''' {2} /dev/null > {3}'')", options, searchString,
				shellQuoteGlob(directory), shellQuote(pSearchResultFile));
		return command;
	}

	/**
	 * Wraps a value in shell single quotes, escaped for use inside the quoted CMD parameter of QSH.
	 */
	private static String shellQuote(String value) {
		// Each ' becomes ''\'''' so that, after CL turns '' into ', the shell sees '\''; for
		// example, a'b becomes ''a''\''''b'' and reaches grep as a'b.
		return "''" + value.replace("'", "''\\''''") + "''";
	}

	/**
	 * Like {@link #shellQuote(String)}, but leaves '*' unquoted so that it still expands as a wildcard.
	 */
	private static String shellQuoteGlob(String value) {
		return shellQuote(value).replace("*", "''*''");
	}

	private String buildOldGrepCommand(String ifsPath, String pSearchResultPath) {
		// A directory search greps each listed folder (getDirectories lists them to the chosen
		// depth) instead of the member glob.
		if (fSearchDirectory != null && !fSearchDirectory.trim().isEmpty())
			return buildOldGrepDirectorySearchCommand(ifsPath, pSearchResultPath);

		String caseSensitive = EMPTY;
		if (!fCaseSensitive)
			caseSensitive = caseSensitive + "i";

		// *ALL becomes *, and any other member name becomes a prefix glob, so ABC matches every
		// file whose name starts with ABC.
		String member = fSearchMember;
		if (fSearchMember.trim().equals(ALL))
			member = "*"; // Special internal sign for all members
		else
			member += "*";

		String range = EMPTY;
		if (!fSearchAllColumns)
			range = columnRange();

		// Unlike the new grep, the column prefix and search string are quoted together as one
		// argument, and the search string does not pass through quoteSearchString.
		String command = MessageFormat.format("QSH CMD(''/usr/bin/grep -n{0} {1} {2} /dev/null > {3}'')", caseSensitive, shellQuote(range + fSearchString),
				shellQuoteGlob(ifsPath + "/" + member), shellQuote(pSearchResultPath));
		return command;
	}

	/**
	 * The grep pattern prefix of a column range: the match starts between the from and to columns
	 * (basic grep intervals are written \{m,n\}).
	 */
	private String columnRange() {
		// With range 5 to 10 this yields ^.\{4,9\}: 4 to 9 characters before the match, so the
		// match starts in column 5 through 10.
		return "^.\\{" + (fRangeFrom - 1) + "," + (fRangeTo - 1) + "\\}";
	}

	private String buildOldGrepDirectorySearchCommand(String ifsPath, String pSearchResultFile) {
		// The same glob rule as the new grep; no column range and no recursion flag are added
		// here.
		String directory = ifsPath.trim();
		if (!directory.endsWith(ASTRSK))
			directory = directory + "/" + ASTRSK;

		String caseSensitive = EMPTY;
		if (!fCaseSensitive)
			caseSensitive = caseSensitive + "i";

		String searchString = fSearchString;

		String command = MessageFormat.format("QSH CMD(''/usr/bin/grep -n{0} {1} {2} /dev/null > {3}'')", caseSensitive, shellQuote(searchString),
				shellQuoteGlob(directory), shellQuote(pSearchResultFile));

		return command;
	}

	public IConnection getConnection() {
		return fConnection;
	}

	public String getSearchString() {
		return fSearchString;
	}

	public String getSearchLibrary() {
		return fSearchLibrary;
	}

	public String getSearchFile() {
		return fSearchFile;
	}

	public String getSearchDirectory() {
		return fSearchDirectory;
	}

	/**
	 * A blank directory string, spaces included, selects library mode.
	 */
	public boolean isSearchDirectory() {
		return !fSearchDirectory.trim().isEmpty();
	}

	public String getSearchMember() {
		return fSearchMember;
	}

	public long getId() {
		return fId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into an int by XOR of its upper and lower halves.
		result = prime * result + (int) (fId ^ (fId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RemoteSearchQuery other = (RemoteSearchQuery) obj;
		if (fId != other.fId)
			return false;
		return true;
	}
}
