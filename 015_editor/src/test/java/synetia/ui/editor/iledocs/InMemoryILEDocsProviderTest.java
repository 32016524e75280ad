/*
 * Checks that the in-memory ILE docs provider finds a procedure through the include paths given
 * for a source. The procedure name is matched without case, and each program is stored under its
 * connection together with its path.
 */
package synetia.ui.editor.iledocs;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import synetia.iledocs.model.Procedure;
import synetia.iledocs.model.Program;

import org.junit.jupiter.api.Test;

class InMemoryILEDocsProviderTest {

	private static final String MAIN = "/QSYS.LIB/APP.LIB/QRPGLESRC.FILE/MAIN.MBR";
	private static final String COPY = "/QSYS.LIB/APP.LIB/QRPGLESRC.FILE/CUSTPR.MBR";

	@Test
	void procedureIsFoundInNestedIncludeOfTheSameConnection() {
		InMemoryILEDocsProvider provider = new InMemoryILEDocsProvider();
		Program include = new Program();
		Procedure procedure = new Procedure("getCustomer");
		include.addProcedure(procedure);
		provider.add("SYS1", MAIN, new Program());
		provider.add("SYS1", COPY, include);

		// The procedure is not in MAIN but in COPY, which is given as an include path;
		// "GETCUSTOMER" finds "getCustomer".
		assertSame(procedure, provider.getProcedure("SYS1", MAIN, "GETCUSTOMER", List.of(COPY)));
		// the key is connection and path together
		assertNull(provider.getProcedure("SYS2", MAIN, "getCustomer", List.of(COPY)));
		// Adding again under the same connection and path replaces the earlier program, so the
		// procedure is no longer found.
		provider.add("SYS1", COPY, new Program());
		assertNull(provider.getProcedure("SYS1", MAIN, "getCustomer", List.of(COPY)));
	}
}
