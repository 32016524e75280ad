/*
 * Part of the stand-in for Nebula PaperClips (not on Maven Central), written anew: one laid-out
 * row of a print, which is never split over two pages.
 */
package org.eclipse.nebula.paperclips.core;

import org.eclipse.swt.graphics.GC;

public interface PrintRow {

    /** Height in device pixels. */
    int getHeight();

    /** Draws the row with its top left corner at (x, y). */
    void paint(GC gc, int x, int y);
}
