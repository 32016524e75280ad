/*
 * Builds one Filter with generic object names, one object type, one member type pattern and one
 * directory pattern. It checks FilterMatcher's match methods against that filter case by case.
 */
package synetia.ui.explorer.filter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FilterMatcherTest {

	private static Filter filter() {
		Filter filter = new Filter();
		filter.setName("test");
		// One pattern each for a leading name, a trailing name, a name inside, and a fixed start
		// and end.
		filter.setObjects(new String[] { "QRPG*", "*CLSRC", "*ILE*", "A*Z" });
		filter.setObjectTypes(new String[] { "*FILE" });
		filter.setMemberTypes(new String[] { "SQL*" });
		filter.setDirectories(new String[] { "/home/dev/*" });
		return filter;
	}

	@Test
	void genericNamesMatchAtStartEndBothEndsOrInsideIgnoringCase() {
		Filter filter = filter();
		FilterMatcher matcher = new FilterMatcher(filter);
		// "qrpglesrc" fits QRPG* ignoring case, QCLSRC ends in CLSRC, MYILEPGM contains ILE and
		// ABCZ fits A*Z; QDDSSRC fits none of them.
		assertTrue(matcher.matchObject(filter, "qrpglesrc"));
		assertTrue(matcher.matchObject(filter, "QCLSRC"));
		assertTrue(matcher.matchObject(filter, "MYILEPGM"));
		assertTrue(matcher.matchObject(filter, "ABCZ"));
		assertFalse(matcher.matchObject(filter, "QDDSSRC"));
		assertTrue(matcher.matchMemberType(filter, "sqlrpgle"));
		assertFalse(matcher.matchMemberType(filter, "RPGLE"));
	}

	@Test
	void objectTypeMustMatchExactly() {
		Filter filter = filter();
		FilterMatcher matcher = new FilterMatcher(filter);
		assertTrue(matcher.matchType(filter, "*file"));
		// "*FILES" is rejected because the type is compared whole, not as a prefix.
		assertFalse(matcher.matchType(filter, "*FILES"));
	}

	@Test
	void directoryPatternSelectsItsTreeOnly() {
		Filter filter = filter();
		FilterMatcher matcher = new FilterMatcher(filter);
		assertTrue(matcher.matchStreamFile(filter, true, "/home/dev/src", "src"));
		assertFalse(matcher.matchStreamFile(filter, true, "/home/other", "other"));
	}
}
