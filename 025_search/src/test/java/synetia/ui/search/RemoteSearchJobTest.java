/*
 * Runs RemoteSearchJob and RemoteSearchDialog without a host. Connections, resources, the
 * workspace store and the connection utilities are dynamic proxies, and each remote command the
 * job would run is recorded in commands. The event file loader returns a prepared EventFile as if
 * the host had written it. Each query gets its services by context injection before its job is
 * scheduled; the test then joins the job and checks the status, the exact command strings and the
 * matches built from the loaded entries.
 */
package synetia.ui.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.QSYSObject;
import synetia.common.model.StreamFile;
import synetia.connection.api.IConnectionManager;
import synetia.connection.api.IConnectionUtilities;
import synetia.services.api.IActiveConnectionService;
import synetia.ui.api.EventFile;
import synetia.ui.api.EventFileEntry;
import synetia.ui.api.IEventFileLoader;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * A grep search over an IFS directory run as a job: the command sent to the host, and the matches
 * read back from the result file with their columns (the last hit in a line, ignoring case).
 */
class RemoteSearchJobTest {

	/**
	 * The path the prepared grep result names, and the key under which the search result files its
	 * matches.
	 */
	private static final String FILE = "/home/me/src/a.txt";

	/**
	 * Filled by every executeRemoteCommand proxy; JUnit creates a new test instance for each test,
	 * so every test starts with this list empty.
	 */
	private final List<String> commands = new ArrayList<>();

	@Test
	void searchesDirectoryAndCollectsMatches() throws Exception {
		RemoteSearchJob job = new RemoteSearchJob(query("abc"));
		job.schedule();
		// join blocks until the job has run, so getResult and getSearchResult below are set.
		job.join();

		assertEquals(IStatus.OK, job.getResult().getSeverity(), job.getResult().getMessage());
		// Shell quotes appear doubled inside the CL string; the * stands between two closed shell
		// quotes, so the shell expands it; /dev/null as a second file makes grep print file names,
		// and the output goes to a result file that carries the user name ME.
		assertEquals(List.of("QSH CMD('/QOpenSys/pkgs/bin/grep -nir ''abc'' ''/home/me/src/''*'''' /dev/null > ''/tmp/miw_searchresult_ME.txt''')"), commands);
		SearchResult result = job.getSearchResult();
		assertEquals(List.of(FILE), result.getIfsPaths());
		assertEquals("3:9:x ABC y abc, 7:1:abc", Arrays.stream(result.getMatches(FILE)).map(m -> (EventFileEntryMatch) m)
				.map(m -> m.getLine() + ":" + m.getOffset() + ":" + m).collect(Collectors.joining(", ")));
	}

	/**
	 * grep (/usr/bin) at unlimited depth: the folders are listed first and each is searched without -r, so no match
	 * comes once per enclosing folder; /dev/null makes grep name the file also in a folder holding a single file.
	 */
	@Test
	void oldGrepSearchesEachListedFolderOnce() throws Exception {
		IConnection connection = proxy(IConnection.class, (m, a) -> m.equals("isConnected") ? true : m.equals("getUsername") ? "ME" : null);
		// Its full path ends in the host folder /home/me/src/sub, which the second expected
		// command searches.
		IResource resource = proxy(IResource.class, (m, a) -> m.equals("getFullPath") ? new Path("/RemoteFileSystem/DEMO/home/me/src/sub") : null);
		StreamFile sub = new StreamFile(connection, resource, IRemoteObject.Type.streamfile, true);
		IRemoteObject loaded = proxy(IRemoteObject.class, (m, a) -> m.equals("areChildrenLoaded") ? true : null);
		// Engine 2 gives /usr/bin/grep here, where engine 3 gives /QOpenSys/pkgs/bin/grep in the
		// first test.
		RemoteSearchJob job = new RemoteSearchJob(query("abc", 2, proxy(IWorkspaceStore.class,
				(m, a) -> m.equals("get") ? loaded : m.equals("getStreamFiles") ? ("/home/me/src".equals(a[1]) ? List.of(sub) : List.of()) : null)));
		job.schedule();
		job.join();

		// One command per folder, neither with -r, and both still adding /dev/null.
		assertEquals(List.of("QSH CMD('/usr/bin/grep -ni ''abc'' ''/home/me/src/''*'''' /dev/null > ''/tmp/miw_searchresult_ME.txt''')",
				"QSH CMD('/usr/bin/grep -ni ''abc'' ''/home/me/src/sub/''*'''' /dev/null > ''/tmp/miw_searchresult_ME.txt''')"), commands);
	}

	@Test
	void blankSearchStringSendsNothing() throws Exception {
		// Blanks only: the job ends with ERROR before any command is recorded.
		RemoteSearchJob job = new RemoteSearchJob(query("  "));
		job.schedule();
		job.join();
		assertEquals(IStatus.ERROR, job.getResult().getSeverity());
		assertEquals(List.of(), commands);
	}

	/**
	 * FNDSTRPDM over the source files of a library ("*"), case ignored, all columns: the event file member of the
	 * current library is cleared first, and on 7.3 and later the search string and separator echoed at the start of
	 * each hit are cut off.
	 */
	@Test
	void pdmSearchOfLibrarySourceFiles() throws Exception {
		// System version 750 puts the job on the path that cuts the echoed search string off each
		// hit.
		IConnection connection = proxy(IConnection.class, (m, a) -> m.equals("isConnected") ? true : m.equals("getSystemVersion") ? 750 : null);
		// Engine 1 is FNDSTRPDM; the last argument false gives CASE(*IGNORE), as true gives
		// CASE(*MATCH) in the next test.
		RemoteSearchQuery query = new RemoteSearchQuery(connection, "dsply", 1, "", 0, "DEMOLIB", "*", "*", false);
		IResource resource = proxy(IResource.class, (m, a) -> m.equals("getFullPath") ? new Path("/RemoteFileSystem/DEMO/QSYS.LIB/DEMOLIB.LIB/QRPGLESRC.FILE") : null);
		// A source physical file whose path the job turns into FILE(DEMOLIB/QRPGLESRC).
		IRemoteObject srcf = QSYSObject.create(connection, resource, IRemoteObject.Type.file, "*FILE", IRemoteObject.Attribute.sourcefile, "PF");
		IRemoteObject library = proxy(IRemoteObject.class, (m, a) -> m.equals("areChildrenLoaded") ? true : null);
		IEclipseContext context = EclipseContextFactory.create();
		context.set(IEventFileLoader.class, (c, path) -> {
			EventFile file = new EventFile();
			file.addFile(1, "/QSYS.LIB/DEMOLIB.LIB/QRPGLESRC.FILE/HELLO.MBR");
			file.addEntry(entry(8, "dsply dsply message;"));
			return file;
		});
		context.set(IWorkspaceStore.class, proxy(IWorkspaceStore.class, (m, a) -> m.equals("getLibrary") ? library : m.equals("getObjects") ? List.of(srcf) : null));
		context.set(IConnectionUtilities.class, proxy(IConnectionUtilities.class,
				(m, a) -> m.equals("getCurrentLibrary") ? "DEMOLIB" : m.equals("executeRemoteCommand") ? commands.add((String) a[1]) : null));
		// Fills the query's injected fields from this context; this has to happen before the job
		// is scheduled.
		ContextInjectionFactory.inject(query, context);

		RemoteSearchJob job = new RemoteSearchJob(query);
		job.schedule();
		job.join();

		assertEquals(IStatus.OK, job.getResult().getSeverity(), job.getResult().getMessage());
		assertEquals(List.of("CLRPFM FILE(DEMOLIB/EVFEVENT) MBR(EVFEVENT)",
				"FNDSTRPDM STRING('dsply') FILE(DEMOLIB/QRPGLESRC) MBR(*ALL) CASE(*IGNORE) COL(1 *RCDLEN) OPTION(*NONE) PARM(*EVENTF) PRTRCDS(*ALL *CHAR)"), commands);
		assertEquals("8:dsply message;", Arrays.stream(job.getSearchResult().getMatches("/QSYS.LIB/DEMOLIB.LIB/QRPGLESRC.FILE/HELLO.MBR"))
				.map(m -> ((EventFileEntryMatch) m).getLine() + ":" + m).collect(Collectors.joining(", ")));
	}

	/**
	 * FNDSTRPDM over two source files for text holding apostrophes: each ' is doubled once inside the CL string, and
	 * the event file member is cleared before each file, so no hit of the first file is read again for the second.
	 */
	@Test
	void pdmSearchQuotesApostrophesAndClearsEventFilePerFile() throws Exception {
		// Version 710 here, against 750 in the previous test.
		IConnection connection = proxy(IConnection.class, (m, a) -> m.equals("isConnected") ? true : m.equals("getSystemVersion") ? 710 : null);
		// The text holds two apostrophes; the expected STRING('x = ''A''') shows each of them
		// doubled exactly once.
		RemoteSearchQuery query = new RemoteSearchQuery(connection, "x = 'A'", 1, "", 0, "DEMOLIB", "*", "*", true);
		List<IRemoteObject> files = new ArrayList<>();
		for (String f : new String[] { "QRPGLESRC", "QCLSRC" }) {
			IResource resource = proxy(IResource.class, (m, a) -> m.equals("getFullPath") ? new Path("/RemoteFileSystem/DEMO/QSYS.LIB/DEMOLIB.LIB/" + f + ".FILE") : null);
			files.add(QSYSObject.create(connection, resource, IRemoteObject.Type.file, "*FILE", IRemoteObject.Attribute.sourcefile, "PF"));
		}
		IRemoteObject library = proxy(IRemoteObject.class, (m, a) -> m.equals("areChildrenLoaded") ? true : null);
		IEclipseContext context = EclipseContextFactory.create();
		// An empty event file each time, so this test checks only the commands and their order.
		context.set(IEventFileLoader.class, (c, path) -> new EventFile());
		context.set(IWorkspaceStore.class, proxy(IWorkspaceStore.class, (m, a) -> m.equals("getLibrary") ? library : m.equals("getObjects") ? files : null));
		context.set(IConnectionUtilities.class, proxy(IConnectionUtilities.class,
				(m, a) -> m.equals("getCurrentLibrary") ? "DEMOLIB" : m.equals("executeRemoteCommand") ? commands.add((String) a[1]) : null));
		ContextInjectionFactory.inject(query, context);

		RemoteSearchJob job = new RemoteSearchJob(query);
		job.schedule();
		job.join();

		assertEquals(IStatus.OK, job.getResult().getSeverity(), job.getResult().getMessage());
		String find = "FNDSTRPDM STRING('x = ''A''') FILE(DEMOLIB/%s) MBR(*ALL) CASE(*MATCH) COL(1 *RCDLEN) OPTION(*NONE) PARM(*EVENTF) PRTRCDS(*ALL *CHAR)";
		// A CLRPFM before each FNDSTRPDM keeps the hits of QRPGLESRC from being read again under
		// QCLSRC.
		assertEquals(List.of("CLRPFM FILE(DEMOLIB/EVFEVENT) MBR(EVFEVENT)", String.format(find, "QRPGLESRC"),
				"CLRPFM FILE(DEMOLIB/EVFEVENT) MBR(EVFEVENT)", String.format(find, "QCLSRC")), commands);
	}

	/** A column range given to either grep anchors the text to start between the from and to columns. */
	@Test
	void grepColumnRangeAnchorsTheStartColumn() throws Exception {
		IConnection connection = proxy(IConnection.class, (m, a) -> m.equals("isConnected") ? true : m.equals("getUsername") ? "ME" : null);
		IResource resource = proxy(IResource.class, (m, a) -> m.equals("getFullPath") ? new Path("/RemoteFileSystem/DEMO/QSYS.LIB/DEMOLIB.LIB/QRPGLESRC.FILE") : null);
		IRemoteObject srcf = QSYSObject.create(connection, resource, IRemoteObject.Type.file, "*FILE", IRemoteObject.Attribute.sourcefile, "PF");
		IRemoteObject library = proxy(IRemoteObject.class, (m, a) -> m.equals("areChildrenLoaded") ? true : null);
		for (int engine : new int[] { 2, 3 }) {
			// Worked numbers: columns 1 to 3 become ^.\{0,2\}, that is 0 to 2 characters before
			// the text, so the text starts in column 1, 2 or 3.
			RemoteSearchQuery query = new RemoteSearchQuery(connection, "message", engine, "", 0, "DEMOLIB", "*", "*ALL", true, 1, 3);
			IEclipseContext context = EclipseContextFactory.create();
			context.set(IEventFileLoader.class, (c, path) -> new EventFile());
			context.set(IWorkspaceStore.class, proxy(IWorkspaceStore.class, (m, a) -> m.equals("getLibrary") ? library : m.equals("getObjects") ? List.of(srcf) : null));
			context.set(IConnectionUtilities.class, proxy(IConnectionUtilities.class, (m, a) -> m.equals("executeRemoteCommand") ? commands.add((String) a[1]) : null));
			ContextInjectionFactory.inject(query, context);
			RemoteSearchJob job = new RemoteSearchJob(query);
			job.schedule();
			job.join();
			assertEquals(IStatus.OK, job.getResult().getSeverity(), job.getResult().getMessage());
			// Only the last command is checked, for either engine; the backslashed braces are
			// grep's basic-regex interval.
			assertTrue(commands.get(commands.size() - 1).contains(" ''^.\\{0,2\\}message'' "), commands.toString());
		}
	}

	private RemoteSearchQuery query(String text) {
		// search engine 3 (grep), unlimited depth: the directory itself is searched recursively
		return query(text, 3, proxy(IWorkspaceStore.class, (m, a) -> null));
	}

	private RemoteSearchQuery query(String text, int engine, IWorkspaceStore store) {
		IConnection connection = proxy(IConnection.class, (m, a) -> m.equals("isConnected") ? true : m.equals("getUsername") ? "ME" : null);
		// Library, file and member are empty, leaving only the directory scope; false leaves case
		// ignored, which shows as -i in the grep commands.
		RemoteSearchQuery query = new RemoteSearchQuery(connection, text, engine, "/home/me/src", -1, "", "", "", false);
		IEclipseContext context = EclipseContextFactory.create();
		// Every directory search reads back the same prepared result, whatever command was sent.
		context.set(IEventFileLoader.class, (c, path) -> resultFile());
		context.set(IWorkspaceStore.class, store);
		context.set(IConnectionUtilities.class, proxy(IConnectionUtilities.class, (m, a) -> m.equals("executeRemoteCommand") ? commands.add((String) a[1]) : null));
		ContextInjectionFactory.inject(query, context);
		return query;
	}

	/** What grep -n wrote: one entry per found line. */
	private static EventFile resultFile() {
		EventFile file = new EventFile();
		// File id 1 ties the entries below to FILE, since entry gives every entry that id.
		file.addFile(1, FILE);
		file.addEntry(entry(3, "x ABC y abc"));
		file.addEntry(entry(7, "abc"));
		return file;
	}

	/**
	 * The search dialog: a depth that is no number is named in the dialog's message; a folder typed with a trailing
	 * slash is searched as the folder the workspace store knows.
	 */
	@Test
	void dialogTakesDepthAndFolderAsTyped() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		try {
			IConnection connection = proxy(IConnection.class, (m, a) -> m.equals("getName") ? "demo" : m.equals("isConnected") ? true : null);
			IEclipseContext context = EclipseContextFactory.create();
			// The dialog takes its parent from the active shell in the context.
			context.set(IServiceConstants.ACTIVE_SHELL, shell);
			// list returns the single connection, and any other manager call returns it as well.
			context.set(IConnectionManager.class, proxy(IConnectionManager.class, (m, a) -> m.equals("list") ? List.of(connection) : connection));
			context.set(IActiveConnectionService.class, proxy(IActiveConnectionService.class, (m, a) -> connection));
			context.set(IEventFileLoader.class, (c, path) -> resultFile());
			context.set(IWorkspaceStore.class, proxy(IWorkspaceStore.class, (m, a) -> null));
			context.set(IConnectionUtilities.class, proxy(IConnectionUtilities.class, (m, a) -> null));
			RemoteSearchDialog dialog = ContextInjectionFactory.make(RemoteSearchDialog.class, context);
			// create builds the widgets, so the private fields read by reflection below are set.
			dialog.create();
			((Text) field(dialog, "fSearchString")).setText("needle");
			((Combo) field(dialog, "fEngine")).select(1);
			((Button) field(dialog, "fScopeSrcf")).setSelection(false);
			((Text) field(dialog, "fDirectory")).setText("/home/DEMO/t1/");
			((Text) field(dialog, "fDepth")).setText("abc");
			// okPressed is not public, so it is called by reflection to take the typed values
			// without opening the dialog.
			Method ok = RemoteSearchDialog.class.getDeclaredMethod("okPressed");
			ok.setAccessible(true);

			ok.invoke(dialog);
			assertEquals("abc is not a valid number.", dialog.getErrorMessage());
			// A depth that does not parse leaves no query behind.
			assertNull(dialog.getQuery());

			((Text) field(dialog, "fDepth")).setText("1");
			ok.invoke(dialog);
			// Depth 1 parses, so a query is built, and its directory has lost the trailing slash.
			assertEquals("/home/DEMO/t1", dialog.getQuery().getSearchDirectory());
		} finally {
			shell.dispose();
		}
	}

	/**
	 * Reads a field declared on the target's own class; an inherited field is not found this way.
	 */
	private static Object field(Object target, String name) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	/**
	 * File id 1 matches the id the prepared event files give their one file.
	 */
	private static EventFileEntry entry(int line, String text) {
		EventFileEntry entry = new EventFileEntry();
		entry.setFileId(1);
		entry.setLine(line);
		entry.setMessage(text);
		return entry;
	}

	/**
	 * Answers a proxied call by method name alone, so overloads that share a name get the same
	 * answer.
	 */
	interface Answer {
		Object answer(String method, Object[] args);
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Answer answer) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			Object value = answer.answer(m.getName(), a);
			// A null answer for a primitive return type becomes false for boolean and 0 otherwise,
			// because the proxy cannot return null there; for example, an unanswered isConnected
			// reads as false.
			return value != null || !m.getReturnType().isPrimitive() ? value : m.getReturnType() == boolean.class ? false : 0;
		});
	}
}
