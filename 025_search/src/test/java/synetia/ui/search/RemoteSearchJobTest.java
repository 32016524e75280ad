package synetia.ui.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import synetia.common.model.IConnection;
import synetia.common.model.IWorkspaceStore;
import synetia.connection.api.IConnectionUtilities;
import synetia.ui.api.EventFile;
import synetia.ui.api.EventFileEntry;
import synetia.ui.api.IEventFileLoader;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.jupiter.api.Test;

/**
 * A grep search over an IFS directory run as a job: the command sent to the host, and the matches
 * read back from the result file with their columns (the last hit in a line, ignoring case).
 */
class RemoteSearchJobTest {

	private static final String FILE = "/home/me/src/a.txt";

	private final List<String> commands = new ArrayList<>();

	@Test
	void searchesDirectoryAndCollectsMatches() throws Exception {
		RemoteSearchJob job = new RemoteSearchJob(query("abc"));
		job.schedule();
		job.join();

		assertEquals(IStatus.OK, job.getResult().getSeverity(), job.getResult().getMessage());
		assertEquals(List.of("QSH CMD('/QOpenSys/pkgs/bin/grep -nir ''abc'' ''/home/me/src/''*'''' > ''/tmp/miw_searchresult_ME.txt''')"), commands);
		SearchResult result = job.getSearchResult();
		assertEquals(List.of(FILE), result.getIfsPaths());
		assertEquals("3:9:x ABC y abc, 7:1:abc", Arrays.stream(result.getMatches(FILE)).map(m -> (EventFileEntryMatch) m)
				.map(m -> m.getLine() + ":" + m.getOffset() + ":" + m).collect(Collectors.joining(", ")));
	}

	@Test
	void blankSearchStringSendsNothing() throws Exception {
		RemoteSearchJob job = new RemoteSearchJob(query("  "));
		job.schedule();
		job.join();
		assertEquals(IStatus.ERROR, job.getResult().getSeverity());
		assertEquals(List.of(), commands);
	}

	private RemoteSearchQuery query(String text) {
		IConnection connection = proxy(IConnection.class, (m, a) -> m.equals("isConnected") ? true : m.equals("getUsername") ? "ME" : null);
		// search engine 3 (grep), unlimited depth: the directory itself is searched recursively
		RemoteSearchQuery query = new RemoteSearchQuery(connection, text, 3, "/home/me/src", -1, "", "", "", false);
		IEclipseContext context = EclipseContextFactory.create();
		context.set(IEventFileLoader.class, (c, path) -> resultFile());
		context.set(IWorkspaceStore.class, proxy(IWorkspaceStore.class, (m, a) -> null));
		context.set(IConnectionUtilities.class, proxy(IConnectionUtilities.class, (m, a) -> m.equals("executeRemoteCommand") ? commands.add((String) a[1]) : null));
		ContextInjectionFactory.inject(query, context);
		return query;
	}

	/** What grep -n wrote: one entry per found line. */
	private static EventFile resultFile() {
		EventFile file = new EventFile();
		file.addFile(1, FILE);
		file.addEntry(entry(3, "x ABC y abc"));
		file.addEntry(entry(7, "abc"));
		return file;
	}

	private static EventFileEntry entry(int line, String text) {
		EventFileEntry entry = new EventFileEntry();
		entry.setFileId(1);
		entry.setLine(line);
		entry.setMessage(text);
		return entry;
	}

	interface Answer {
		Object answer(String method, Object[] args);
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Answer answer) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			Object value = answer.answer(m.getName(), a);
			return value != null || !m.getReturnType().isPrimitive() ? value : m.getReturnType() == boolean.class ? false : 0;
		});
	}
}
