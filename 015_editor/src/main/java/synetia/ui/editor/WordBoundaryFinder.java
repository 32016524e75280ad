package synetia.ui.editor;

import org.eclipse.jface.text.Region;

/**
 * Finds the word around an offset of one line.
 */
public interface WordBoundaryFinder {

	/**
	 * @param s the line
	 * @param offset offset within the line
	 * @return the word's region relative to the line, or null when there is none
	 */
	public Region findBoundary(String s, int offset) throws Exception;
}
