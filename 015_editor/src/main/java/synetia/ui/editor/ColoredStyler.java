/*
 * Styler that sets only the foreground color of styled text, leaving the font and background
 * unchanged and never disposing the color.
 */
package synetia.ui.editor;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.TextStyle;

/**
 * This class represents a styler for {@link StyledString}.
 */
public class ColoredStyler extends StyledString.Styler {

    private Color color;

    public ColoredStyler(Color color) {
        this.color = color;
    }

    public void applyStyles(TextStyle textStyle) {
        textStyle.foreground = color;
    }

}
