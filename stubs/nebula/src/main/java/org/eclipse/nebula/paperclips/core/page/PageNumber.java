/*
 * Stand-in for Nebula PaperClips' PageNumber (not on Maven Central), written anew: the number of a
 * page (0-based) and the page count of its document.
 */
package org.eclipse.nebula.paperclips.core.page;

public interface PageNumber {

    int getPageNumber();

    int getPageCount();
}
