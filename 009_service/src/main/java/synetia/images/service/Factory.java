/*
 * Creates SWT images and fonts on the display of the given widget and adds a dispose listener to
 * that widget, so each returned resource is released together with the widget and must not be kept
 * past its lifetime.
 */
package synetia.images.service;

import java.io.InputStream;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Widget;

public class Factory {

	public static Image create(Widget pParent, InputStream pStream) {
		// The stream is only read here, not closed, so the caller still owns it and must close it.
		var image = new Image(pParent.getDisplay(), pStream);
		pParent.addDisposeListener(e -> image.dispose());
		return image;
	}
	public static Font create(Widget pParent, String pFont, int pFontSize, int pStyle) {
		var font = new Font(pParent.getDisplay(), pFont, pFontSize, pStyle);
		pParent.addDisposeListener(e -> font.dispose());
		return font;
	}

	public static Font create(Widget pParent, FontData[] pFontData) {
		var font = new Font(pParent.getDisplay(), pFontData);
		pParent.addDisposeListener(e -> font.dispose());
		return font;
	}

}
