/*
 * Browser-based hover control that pads its size hint and whose presenter creator builds a
 * resizable copy of itself; JFace calls both overrides when it sizes the hover and when it swaps
 * in the presenter.
 */
package synetia.ui.editor;

import org.eclipse.jface.internal.text.html.BrowserInformationControl;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

@SuppressWarnings("restriction")
public class HoverInformationControl extends BrowserInformationControl
{
	public HoverInformationControl(Shell parent, String symbolicFontName, boolean resizable)
	{
		super(parent, symbolicFontName, resizable);
	}

	@Override
	public IInformationControlCreator getInformationPresenterControlCreator()
	{
		return new IInformationControlCreator()
		{
			public IInformationControl createInformationControl(Shell parent)
			{
				HoverInformationControl informationControl = new HoverInformationControl(parent, null, true);
				return informationControl;
			}
		};
	}

	@Override
	public Point computeSizeHint()
	{
		Point computedSizeHint = super.computeSizeHint();
		// Adds 100 pixels of width and 50 of height, e.g. a 300x120 hint becomes 400x170.
		computedSizeHint.x = computedSizeHint.x + 100;
		computedSizeHint.y = computedSizeHint.y + 50;
		return computedSizeHint;
	}
}
