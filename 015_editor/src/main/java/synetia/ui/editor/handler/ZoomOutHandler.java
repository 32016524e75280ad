/*
 * Shrinks the font of a RemoteEditor's text widget by one unit per execution, applying the change
 * to each FontData entry. ZoomInHandler reuses this flow and only overrides newHeight. A static
 * flag shows the preferences notification once per process, and that flag is shared with the
 * subclass. Each run builds a new Font and ties its disposal to the widget.
 */
package synetia.ui.editor.handler;

import synetia.notifications.Notifier;
import synetia.ui.editor.RemoteEditor;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

/**
 * Decreases the font size in the editor when pressed.
 */
public class ZoomOutHandler {

	private static boolean fMessageShown;

	@Execute
	public void execute(MPart part) {
		if (part.getObject() instanceof RemoteEditor) {
			if (!fMessageShown) {
				fMessageShown = true;
				Notifier.info("Zoom In/Out", "The default Editor font can be set in the MiW Preferences");
			}
			final StyledText textWidget = ((RemoteEditor) part.getObject()).getViewer().getTextWidget();
			FontData[] fontData = textWidget.getFont().getFontData();
			for (FontData data : fontData) {
				data.setHeight(newHeight(data.getHeight()));
			}

			final Font newFont = new Font(textWidget.getDisplay(), fontData);
			textWidget.setFont(newFont);
			// Every Font created here is released only when the widget is disposed, through the
			// listener added with it. For example, three zooms register three listeners.
			textWidget.addDisposeListener(e -> {
				if (null != newFont && !newFont.isDisposed()) {
					newFont.dispose();
				}
			});
		}
	}

	/**
	 * This is the subclass hook for the new height: a height of 10 becomes 9 here and 11 in
	 * ZoomInHandler.
	 */
	protected int newHeight(int pHeight) {
		pHeight = pHeight - 1;
		return pHeight;
	}

	@CanExecute
	public boolean canExecute() {
		return true;
	}
}
