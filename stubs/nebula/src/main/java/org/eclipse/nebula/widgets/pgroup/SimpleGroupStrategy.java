/*
 * Stand-in for Nebula's PGroup SimpleGroupStrategy (not on Maven Central), written anew: draws a
 * PGroup's header (image, title, a line and the expand sign) and gives its height.
 */
package org.eclipse.nebula.widgets.pgroup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class SimpleGroupStrategy {

    private static final int MARGIN = 3;
    private static final int SPACING = 4;
    private static final int SIGN = 9;

    private final PGroup group;

    public SimpleGroupStrategy(PGroup group) {
        this.group = group;
    }

    /** Height of the header in pixels. */
    int getHeaderHeight() {
        GC gc = new GC(group);
        try {
            int h = gc.getFontMetrics().getHeight();
            Image image = group.getImage();
            if (image != null) {
                h = Math.max(h, image.getBounds().height);
            }
            return h + 2 * MARGIN;
        } finally {
            gc.dispose();
        }
    }

    void paint(GC gc) {
        Rectangle area = group.getBounds();
        int width = area.width;
        int header = getHeaderHeight();
        int x = MARGIN;
        if (group.isToggleShown()) {
            int sy = (header - SIGN) / 2;
            gc.drawRectangle(x, sy, SIGN - 1, SIGN - 1);
            gc.drawLine(x + 2, sy + SIGN / 2, x + SIGN - 3, sy + SIGN / 2);
            if (!group.getExpanded()) {
                gc.drawLine(x + SIGN / 2, sy + 2, x + SIGN / 2, sy + SIGN - 3);
            }
            x += SIGN + SPACING;
        }
        Image image = group.getImage();
        boolean imageRight = group.getImagePosition() == SWT.RIGHT;
        if (image != null && !imageRight) {
            gc.drawImage(image, x, (header - image.getBounds().height) / 2);
            x += image.getBounds().width + SPACING;
        }
        String text = group.getText();
        Point extent = gc.textExtent(text);
        gc.drawText(text, x, (header - extent.y) / 2, true);
        x += extent.x + SPACING;
        if (image != null && imageRight) {
            gc.drawImage(image, width - MARGIN - image.getBounds().width, (header - image.getBounds().height) / 2);
        }
        gc.setForeground(group.getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
        if (group.getLinePosition() == SWT.BOTTOM) {
            gc.drawLine(MARGIN, header - 1, width - MARGIN, header - 1);
        } else {
            gc.drawLine(x, header / 2, width - MARGIN, header / 2);
        }
    }
}
