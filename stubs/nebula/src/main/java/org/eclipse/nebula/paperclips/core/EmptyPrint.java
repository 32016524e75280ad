/*
 * Stand-in for Nebula PaperClips' EmptyPrint (not on Maven Central), written anew: blank space of a
 * given size in points.
 */
package org.eclipse.nebula.paperclips.core;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.GC;

public class EmptyPrint implements Print {

    private final int width;
    private final int height;

    /** @param width width in points; @param height height in points */
    public EmptyPrint(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public int getPreferredWidth(PrintContext context) {
        return context.toPixelsX(width);
    }

    @Override
    public List<PrintRow> layout(PrintContext context, int availableWidth) {
        int h = context.toPixelsY(height);
        return Collections.singletonList(new PrintRow() {
            @Override
            public int getHeight() {
                return h;
            }

            @Override
            public void paint(GC gc, int x, int y) {
                // blank
            }
        });
    }
}
