/*
 * Stand-in for Nebula PaperClips' DefaultGridLook (not on Maven Central), written anew: a grid look
 * with fixed cell spacing and no lines.
 */
package org.eclipse.nebula.paperclips.core.grid;

public class DefaultGridLook implements GridLook {

    private final int horizontalSpacing;
    private final int verticalSpacing;

    /** @param cellSpacingH space between columns in points; @param cellSpacingV between rows */
    public DefaultGridLook(int cellSpacingH, int cellSpacingV) {
        this.horizontalSpacing = cellSpacingH;
        this.verticalSpacing = cellSpacingV;
    }

    @Override
    public int getHorizontalSpacing() {
        return horizontalSpacing;
    }

    @Override
    public int getVerticalSpacing() {
        return verticalSpacing;
    }
}
