/*
 * Checks the starter's handling of an editor cache-clear event. It takes the RPG syntax tree from
 * the event, and for each /COPY or /INCLUDE in it marks that include's data expired in the include
 * service and asks the path resolver for the include's path. The services are proxies that record
 * their calls, and the test compares the include names passed to those two methods.
 */
package synetia.ui.editor.include;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import synetia.ast.rpg.ASTBuilder;
import synetia.common.EditorInputUriUtil;
import synetia.connection.api.IConnectionManager;
import synetia.ui.editor.IIncludePathResolver;

import org.junit.jupiter.api.Test;
import org.osgi.service.event.Event;
import org.osgi.service.log.LogService;

class IncludePathLoadingStarterTest {

	private static final String SOURCE = "/QSYS.LIB/DEMOLIB.LIB/QRPGLESRC.FILE/ORDFIX.MBR";

	/**
	 * Makes a proxy of the interface that logs each call as the method name plus one argument, and
	 * answers true for boolean methods and the given answer otherwise.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T fake(Class<T> type, List<String> calls, Object answer) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			// resolvePath logs its first argument and any other method its last, so the second
			// word of each entry is the include name the starter passed.
			calls.add(m.getName() + " " + a[m.getName().equals("resolvePath") ? 0 : a.length - 1]);
			return m.getReturnType() == boolean.class ? Boolean.TRUE : answer;
		});
	}

	/** Clearing the cache of a fixed-form source expires and resolves each of its /COPY members. */
	@Test
	void fixedFormIncludesAreExpiredAndResolved() throws Exception {
		List<String> calls = new ArrayList<>();
		IncludePathLoadingStarter starter = new IncludePathLoadingStarter();
		// Log service and connection manager calls go to throwaway lists; only the include service
		// and the resolver are checked.
		starter.bindLogService(fake(LogService.class, new ArrayList<>(), null));
		starter.bindConnectionManager(fake(IConnectionManager.class, new ArrayList<>(), null));
		starter.bindIncludeService(fake(IIncludeService.class, calls, null));
		// The resolver answers every name with the same member path; only the names it is asked
		// for matter here.
		starter.bindIncludePathResolver(fake(IIncludePathResolver.class, calls, "/QSYS.LIB/DEMOLIB.LIB/QRPGLESRC.FILE/ORDPR.MBR"));
		// A fixed-form source whose /COPY and /INCLUDE lines are the two includes; the H and C
		// specs carry none.
		Object ast = ASTBuilder.buildAST(String.join("\n",
				"     H DFTACTGRP(*NO)",
				"      /COPY QRPGLESRC,ORDPR",
				"      /INCLUDE DEMOLIB/QRPGLESRC,DATEUTIL",
				"     C                   EVAL      *INLR = *ON"));

		// The event carries the source's editor input URI and the tree under "ast".
		starter.handleEvent(new Event("synetia/editor/cache/clear",
				Map.of("org.eclipse.e4.data", EditorInputUriUtil.buildInputUri("demo", SOURCE), "ast", ast)));

		List<String> names = List.of("QRPGLESRC,ORDPR", "DEMOLIB/QRPGLESRC,DATEUTIL");
		// distinct() drops repeats, so the check is on which names came and in what first order,
		// not on how often.
		assertEquals(names, calls.stream().filter(c -> c.startsWith("setIncludeDataExpired")).map(c -> c.split(" ")[1]).distinct().toList());
		assertEquals(names, calls.stream().filter(c -> c.startsWith("resolvePath")).map(c -> c.split(" ")[1]).distinct().toList());
	}
}
