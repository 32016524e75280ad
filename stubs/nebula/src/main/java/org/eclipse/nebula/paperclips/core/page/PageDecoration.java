/*
 * Stand-in for Nebula PaperClips' PageDecoration (not on Maven Central), written anew: makes the
 * header or footer print of one page.
 */
package org.eclipse.nebula.paperclips.core.page;

import org.eclipse.nebula.paperclips.core.Print;

public interface PageDecoration {

    /** The print for the given page, or null for none. */
    Print createPrint(PageNumber pageNumber);
}
