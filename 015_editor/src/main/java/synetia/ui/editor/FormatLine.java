/*
 * Shows a read-only, single-line format string and marks one column in it by drawing that
 * character with the parent's foreground and background colours swapped. The owner passes the text
 * and column through updateFormatLabel. As a control listener, the widget realigns the text's left
 * edge with the source viewer's offset on every resize.
 */
package synetia.ui.editor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;

public class FormatLine extends Composite implements ControlListener {

	private ISourceViewerExtension editorExtention;

	private FormData layoutData;

	private StyledText formatText;

	private Color backgroundColor;
	private Color foregroundColor;

	public FormatLine(ISourceViewerExtension editorExtention, Composite parent) {
		super(parent, SWT.NONE);
		this.editorExtention = editorExtention;

		this.backgroundColor = parent.getBackground();
		this.foregroundColor = parent.getForeground();

		this.setLayout(new FormLayout());

		layoutData = new FormData();
		layoutData.left = new FormAttachment(0);
		layoutData.right = new FormAttachment(100);

		formatText = new StyledText(this, SWT.SINGLE | SWT.READ_ONLY);
		formatText.setLayoutData(layoutData);
		formatText.setBackground(backgroundColor);
		formatText.setForeground(foregroundColor);
	}

	public void setFont(Font font) {
		formatText.setFont(font);
	}

	private void reposition() {
		layoutData.left = new FormAttachment(this, getFormatFieldOffset());
		layoutData.right = new FormAttachment(100);
	}

	private int getFormatFieldOffset() {
		return editorExtention.getSourceViewerOffset();
	}

	/**
	 * Clears any previous highlight first; a position at or past the end of the text leaves no
	 * highlight, and null text empties the line.
	 */
	public void updateFormatLabel(String text, int position) {

		formatText.setStyleRange(null);

		if (text != null) {
			formatText.setText(text);

			if (position < text.length()) {
				// StyleRange takes foreground then background, so the marked character is drawn
				// inverted.
				formatText.setStyleRange(new StyleRange(position, 1, backgroundColor, foregroundColor));
			}
			update();
		} else {
			formatText.setText("");
			update();
		}
	}

	@Override
	public void controlMoved(ControlEvent e) {
	}

	@Override
	public void controlResized(ControlEvent e) {
		// Realigns the format text with the source viewer's text column, then lays out again so
		// the new attachment takes effect.
		reposition();
		layout();
	}
}
