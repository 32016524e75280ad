/*
 * Stand-in for Nebula PaperClips' Print (not on Maven Central), written anew: something that can be
 * laid out on printed pages. Layout works in device pixels through a PrintContext and yields rows
 * that are never split over two pages.
 */
package org.eclipse.nebula.paperclips.core;

import java.util.List;

/**
 * PaperClips' own Print declares iterator(Device, GC) instead of these two methods.
 */
public interface Print {

    /** The width this print takes when it is not constrained, in device pixels. */
    int getPreferredWidth(PrintContext context);

    /** Lays this print out at the given width (device pixels); the rows go top to bottom. */
    List<PrintRow> layout(PrintContext context, int width);
}
