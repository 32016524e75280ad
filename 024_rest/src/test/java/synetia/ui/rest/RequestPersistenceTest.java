package synetia.ui.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Recent REST requests: equal requests are stored once and move to the front, at most ten are kept,
 * and the list survives a write and read of requests.xml. Outside OSGi the state location is
 * unknown, so the file is set as activate() would set it.
 */
class RequestPersistenceTest {

	@TempDir
	Path dir;

	@Test
	void keepsTenDistinctNewestFirstAndReadsThemBack() throws Exception {
		// The state directory does not exist yet, so writing the file has to create it.
		File file = dir.resolve("state/requests.xml").toFile();
		RequestPersistence persistence = open(file);
		for (int i = 0; i < 12; i++) {
			// Requests 0 to 11 with distinct endpoints. Only the ten newest stay, 11 down to 2.
			persistence.persist(request(String.valueOf(i), "http://host/item/" + i));
		}
		// the same request again, under a new id: replaces the older one and comes first
		HttpRequest again = request("again", "http://host/item/5");
		// Equal to request 5 except for the id. Request 5 goes and "again" comes first, which also
		// pushes out 1.
		persistence.persist(again);

		List<HttpRequest> list = persistence.list();
		assertEquals(10, list.size());
		assertEquals("again", list.get(0).getId());
		assertEquals(List.of("again", "11", "10", "9", "8", "7", "6", "4", "3", "2"), ids(list));

		// A fresh instance reads the file back in the same order with the same ids.
		List<HttpRequest> read = open(file).list();
		assertEquals(list, read);
		assertEquals(ids(list), ids(read));
		// The headers come back in their order, as a LinkedHashMap prints them.
		assertEquals("{Accept=application/json}", read.get(0).getHeaders().toString());
		assertEquals(again, open(file).get("again"));
	}

	private static HttpRequest request(String id, String endpoint) {
		HttpRequest request = new HttpRequest();
		request.setId(id);
		request.setMethod("GET");
		request.setEndpoint(endpoint);
		request.addHeader("Accept", "application/json");
		request.addParameter("q", "x");
		return request;
	}

	private static List<String> ids(List<HttpRequest> requests) {
		List<String> ids = new ArrayList<>();
		requests.forEach(r -> ids.add(r.getId()));
		return ids;
	}

	/**
	 * Does what activate() would do: sets requestFile, then stores what load returns as the
	 * request list.
	 */
	private static RequestPersistence open(File file) throws Exception {
		RequestPersistence persistence = new RequestPersistence();
		Field field = RequestPersistence.class.getDeclaredField("requestFile");
		field.setAccessible(true);
		field.set(persistence, file);
		Method load = RequestPersistence.class.getDeclaredMethod("load");
		load.setAccessible(true);
		field = RequestPersistence.class.getDeclaredField("requests");
		field.setAccessible(true);
		field.set(persistence, load.invoke(persistence));
		return persistence;
	}
}
