/*
 * Turns the caret position in a text viewer into a document region around it, using a line-based
 * word finder.
 */
package synetia.ui.editor;

import jakarta.inject.Inject;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;

/**
 * Utility class for finding a word boundary
 */
public class DocumentBoundaryFinder {

	private WordBoundaryFinder boundaryFinder;
	
	
	/**
	 * Ctor.
	 * @param bounderyFinder an instance of the boundary finder
	 */
	@Inject
	public DocumentBoundaryFinder(WordBoundaryFinder bounderyFinder) {
		boundaryFinder = bounderyFinder;
	}
	
	public Region findBoundary(ITextViewer viewer) throws Exception {
		
		IDocument document = viewer.getDocument();
		// Only the selection start counts. The finder works on line-relative offsets, so the
		// result is shifted back. For example, a line starting at 120 with the caret at 127 calls
		// the finder with 7, and a returned (5,4) becomes (125,4).
		int offset = viewer.getSelectedRange().x;
		IRegion lineInfo = document.getLineInformationOfOffset(offset);
		String line = document.get(lineInfo.getOffset(), lineInfo.getLength());
		Region boundary = boundaryFinder.findBoundary(line, offset - lineInfo.getOffset());
		return new Region(lineInfo.getOffset() + boundary.getOffset(), boundary.getLength());
	}
}
