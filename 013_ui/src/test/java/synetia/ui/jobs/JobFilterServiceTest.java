/*
 * Each test builds a service that saves into a JUnit temporary folder, set by reflection into
 * bundleStateLocation, with an event admin proxy that ignores every call. Persistence is checked
 * through a second instance on the same folder, whose private load is called by reflection. The
 * first test adds filters for two connections, removes one and reads them back through the second
 * instance. The second test writes a truncated jobfilters.xml and expects load to leave an empty
 * but still usable service.
 */
package synetia.ui.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.stream.Collectors;

import synetia.common.model.IConnection;
import synetia.ui.api.JobFilter;

import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.service.event.EventAdmin;

/**
 * Job filters: each connection sees its own filters sorted by name; added, removed and edited filters are saved and
 * come back on the next start.
 */
class JobFilterServiceTest {

	/**
	 * Each test method gets a fresh folder, so saved filters never leak between tests.
	 */
	@TempDir
	File state;

	@Test
	void filtersPerConnectionSavedAndLoaded() throws Exception {
		JobFilterService service = service();
		service.addJobFilter(filter("DEMO", "My srv job"));
		service.addJobFilter(filter("DEMO", "All active"));
		service.addJobFilter(filter("PROD", "Batch"));
		JobFilter gone = filter("DEMO", "Temp");
		service.addJobFilter(gone);
		// The removed filter must not come back after the restart.
		service.removeJobFilter(gone);

		JobFilterService restarted = service();
		Method load = JobFilterService.class.getDeclaredMethod("load");
		load.setAccessible(true);
		// Nothing here calls load on construction, so the test calls it to read the saved file.
		load.invoke(restarted);
		IConnection demo = (IConnection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IConnection.class },
				(p, m, a) -> m.getName().equals("getName") ? "DEMO" : null);
		// Only DEMO's filters come back, ordered by name: "All active" comes before "My srv job"
		// although it was added second, and PROD's Batch is left out.
		assertEquals("All active, My srv job", restarted.listJobFilters(demo).stream().map(f -> f.name).collect(Collectors.joining(", ")));
		// Lookup by name crosses connections and keeps the connection name saved with the filter.
		assertEquals("PROD", restarted.getJobFilterByName("Batch").connectionName);
		assertNull(restarted.getJobFilterByName("Temp"));
	}

	private JobFilterService service() throws Exception {
		JobFilterService service = new JobFilterService();
		service.bindEventAdmin((EventAdmin) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { EventAdmin.class }, (p, m, a) -> null));
		Field location = JobFilterService.class.getDeclaredField("bundleStateLocation");
		location.setAccessible(true);
		location.set(service, new Path(state.getAbsolutePath()));
		return service;
	}

	private static JobFilter filter(String connection, String name) {
		JobFilter filter = new JobFilter();
		filter.connectionName = connection;
		filter.name = name;
		filter.selectionStatus = JobFilter.JobStatus.Active;
		return filter;
	}

	@Test
	void corruptFiltersFileIsSkipped() throws Exception {
		// The file ends in the middle of an element, so it cannot be parsed.
		Files.writeString(new File(state, "jobfilters.xml").toPath(), "<list><synetia.ui.api.JobFilter><name>Bat");
		JobFilterService restarted = service();
		Method load = JobFilterService.class.getDeclaredMethod("load");
		load.setAccessible(true);
		load.invoke(restarted);
		// Without a connection, the list covers all filters.
		assertTrue(restarted.listJobFilters().isEmpty());
		// A failed load must not keep the service from storing and finding new filters.
		restarted.addJobFilter(filter("DEMO", "After"));
		assertEquals("DEMO", restarted.getJobFilterByName("After").connectionName);
	}
}
