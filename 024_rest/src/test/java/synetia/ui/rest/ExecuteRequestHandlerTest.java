/*
 * Starts a loopback HttpServer that echoes the method, URI, X-Token header and UTF-8 body back
 * with status 201. ExecuteRequestHandler's private fields are filled by reflection: a broker proxy
 * that records each call's topic and data, a do-nothing logger, and later a RequestPersistence
 * holding only the test request. Each execute looks up the request by id and, for a valid URL,
 * records one RETURN_RESPONSE event carrying the HttpResponse.
 */
package synetia.ui.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.junit.jupiter.api.Test;
import org.osgi.service.log.LogService;

import com.sun.net.httpserver.HttpServer;

/**
 * A request built in the REST view (method, parameters, headers, body) is sent by the execute
 * handler and its response is handed to the view; an endpoint that is no URL sends nothing.
 */
class ExecuteRequestHandlerTest {

	@Test
	void requestIsSentAndResponseReturned() throws Exception {
		// Port 0 asks for any free port; the actual one is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Echo format is "METHOD URI TOKEN BODY", so one string shows whether each part of the
			// request arrived.
			byte[] out = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ exchange.getRequestHeaders().getFirst("X-Token") + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(201, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
		try {
			List<Object[]> events = new ArrayList<>();
			ExecuteRequestHandler handler = handler(events);

			HttpRequest request = new HttpRequest();
			request.setId("1");
			request.setMethod("POST");
			request.setEndpoint("http://127.0.0.1:" + server.getAddress().getPort() + "/items");
			request.addParameter("q", "blue");
			request.addHeader("X-Token", "abc");
			request.setBody("{\"name\":\"widget\"}");
			// Before a persistence is set, executing with a null id records no event.
			handler.execute(null, null);
			assertEquals(0, events.size());

			RequestPersistence persistence = new RequestPersistence();
			set(persistence, "requests", new ArrayList<>(List.of(request)));
			set(handler, "persistence", persistence);
			// Id "1" matches the id of the request stored above.
			handler.execute(null, "1");

			assertEquals(Events.RETURN_RESPONSE, events.get(0)[0]);
			HttpResponse response = (HttpResponse) events.get(0)[1];
			assertEquals(201, response.getStatusLine().getStatusCode());
			// The parameter q=blue is appended to the path, giving "/items?q=blue".
			assertEquals("POST /items?q=blue abc {\"name\":\"widget\"}", EntityUtils.toString(response.getEntity()));

			request.setEndpoint("not a url");
			handler.execute(null, "1");
			// "not a url" sends nothing, so the count stays at 1.
			assertEquals(1, events.size());

			// a body outside Latin-1 arrives unchanged
			request.setEndpoint("http://127.0.0.1:" + server.getAddress().getPort() + "/items");
			// The body holds characters beyond Latin-1, including a surrogate pair. Decoding the
			// response as UTF-8 must give it back unchanged.
			request.setBody("{\"name\":\"\u65e5\u672c \u20ac \uD83D\uDE00\"}");
			handler.execute(null, "1");
			response = (HttpResponse) events.get(1)[1];
			assertEquals("POST /items?q=blue abc " + request.getBody(),
					new String(EntityUtils.toByteArray(response.getEntity()), StandardCharsets.UTF_8));
		} finally {
			server.stop(0);
		}
	}

	private static ExecuteRequestHandler handler(List<Object[]> events) throws Exception {
		ExecuteRequestHandler handler = new ExecuteRequestHandler();
		set(handler, "eventBroker", Proxy.newProxyInstance(ExecuteRequestHandlerTest.class.getClassLoader(),
				new Class<?>[] { IEventBroker.class }, (p, m, a) -> events.add(new Object[] { a[0], a[1] })));
		set(handler, "logger", Proxy.newProxyInstance(ExecuteRequestHandlerTest.class.getClassLoader(),
				new Class<?>[] { LogService.class }, (p, m, a) -> null));
		return handler;
	}

	private static void set(Object target, String name, Object value) throws Exception {
		// getDeclaredField searches only the object's own runtime class, not its superclasses.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
