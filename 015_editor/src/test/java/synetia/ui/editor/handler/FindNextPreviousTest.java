/*
 * Runs the find next and find previous handlers on a part whose object is a proxy handing out a
 * viewer proxy and a document. The viewer proxy reads and writes one shared Point. Each handler
 * call therefore starts from the range the previous call left, and the test watches that range
 * move through the three matches.
 */
package synetia.ui.editor.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;

import synetia.ui.api.IFindReplaceSupport;

import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.graphics.Point;
import org.junit.jupiter.api.Test;

/**
 * Find next/previous search the selected text without case, skip the current match and wrap around
 * the document's ends.
 */
class FindNextPreviousTest {

	/**
	 * The selection both proxies share; (0, 4) covers the first "CALL", which becomes the text
	 * searched for.
	 */
	private final Point selection = new Point(0, 4);

	@Test
	void nextAndPreviousStepThroughMatchesAndWrap() {
		Document document = new Document("CALL X\ncall y\nCALL z");
		ITextViewer viewer = (ITextViewer) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ITextViewer.class }, (p, m, a) -> {
					if ("getSelectedRange".equals(m.getName())) {
						// A copy is returned, so a handler changing it does not move the stored
						// selection.
						return new Point(selection.x, selection.y);
					}
					if ("setSelectedRange".equals(m.getName())) {
						selection.x = (Integer) a[0];
						selection.y = (Integer) a[1];
					}
					return null;
				});
		MPart part = MBasicFactory.INSTANCE.createPart();
		part.setObject(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IFindReplaceSupport.class },
				(p, m, a) -> "getViewer".equals(m.getName()) ? viewer : document));

		new FindNextHandler().execute(part, null);
		// "call" on the second line starts at 7, because "CALL X" is 6 characters plus its line
		// break; case is ignored.
		assertEquals(new Point(7, 4), selection);
		new FindNextHandler().execute(part, null);
		assertEquals(new Point(14, 4), selection);
		new FindNextHandler().execute(part, null);
		// From the third match at 14 the search wraps to the first at 0.
		assertEquals(new Point(0, 4), selection);

		new FindPreviousHandler().execute(part, null);
		// Going back from 0 wraps to the last match.
		assertEquals(new Point(14, 4), selection);
		new FindPreviousHandler().execute(part, null);
		assertEquals(new Point(7, 4), selection);
	}
}
