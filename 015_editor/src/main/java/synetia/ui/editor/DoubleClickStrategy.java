package synetia.ui.editor;

import jakarta.inject.Inject;

import java.text.MessageFormat;

import synetia.common.debug.Debug;

import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;

/**
 * Custom implementation of a ITextDoubleClickStrategy. The method <code>doubleClicked(ITextViewer)</code>
 * will be called each time the user double clicks within the text viewer.
 * 
 * This implementation looks for the boundary around the selected offset
 * and selects the text at that boundary.
 */
public class DoubleClickStrategy implements ITextDoubleClickStrategy {

	private Debug logger = Debug.getInstance();
	private DocumentBoundaryFinder boundaryFinder;
	
	/**
	 * Ctor.
	 * @param boundaryFinder the document boundary finder
	 */
	@Inject
	public DoubleClickStrategy(DocumentBoundaryFinder boundaryFinder) {
		this.boundaryFinder = boundaryFinder;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.ITextDoubleClickStrategy#doubleClicked(org.eclipse.jface.text.ITextViewer)
	 */
	@Override
	public void doubleClicked(ITextViewer viewer) {
		
		// Failures such as an offset outside the document are logged and leave the selection
		// unchanged.
		try {
			Region boundary = boundaryFinder.findBoundary(viewer);
			if (boundary != null) {
				viewer.setSelectedRange(boundary.getOffset(), boundary.getLength());
			}
		} catch (Exception e) {
			logger.error(MessageFormat.format("Could not find word boundary for selected text range {0}", viewer.getSelectedRange().x), e);
		}
	}

}
