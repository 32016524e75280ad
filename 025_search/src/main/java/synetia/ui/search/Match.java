package synetia.ui.search;

/**
 * One search hit: the element it was found in and the 1-based column where it starts.
 */
public class Match {

	private final Object fElement;
	private final int fOffset;

	/**
	 * offset is a 1-based column in the element's line, not an offset into a document.
	 */
	public Match(Object element, int offset) {
		fElement = element;
		fOffset = offset;
	}

	public Object getElement() {
		return fElement;
	}

	/**
	 * The 1-based column of the hit in its line.
	 */
	public int getOffset() {
		return fOffset;
	}
}
