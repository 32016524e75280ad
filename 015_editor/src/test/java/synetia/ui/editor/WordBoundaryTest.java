/*
 * Checks the RPG word boundary finder: a word between delimiters comes back as its region, a
 * delimiter gives an empty region, and an offset past the end or on a blank line gives null.
 */
package synetia.ui.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.eclipse.jface.text.Region;
import org.junit.jupiter.api.Test;

class WordBoundaryTest {

	private final WordBoundaryFinder finder = new RpgWordBoundaryFinder();

	@Test
	void wordBetweenDelimiters() throws Exception {
		assertEquals(new Region(2, 2), finder.findBoundary("a(bc)", 2));
		assertEquals(new Region(1, 0), finder.findBoundary("a(bc)", 1));
		// Offset 7 lies in "result", which runs from 5 for 6 characters up to the '='.
		assertEquals(new Region(5, 6), finder.findBoundary("eval result=%len(x)", 7));
	}

	@Test
	void nothingOutOfRangeOrOnBlankLines() throws Exception {
		assertNull(finder.findBoundary("abc", 3));
		assertNull(finder.findBoundary("   ", 1));
	}
}
