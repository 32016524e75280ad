/*
 * Stand-in for Nebula PaperClips' GridLook (not on Maven Central), written anew: how a GridPrint
 * spaces its cells.
 */
package org.eclipse.nebula.paperclips.core.grid;

public interface GridLook {

    /** Space between columns, in points. */
    int getHorizontalSpacing();

    /** Space between rows, in points. */
    int getVerticalSpacing();
}
