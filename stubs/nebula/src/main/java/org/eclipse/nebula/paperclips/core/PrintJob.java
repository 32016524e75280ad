/*
 * Stand-in for Nebula PaperClips' PrintJob (not on Maven Central), written anew: a named document
 * with page margins.
 */
package org.eclipse.nebula.paperclips.core;

public class PrintJob {

    private final String name;
    private final Print document;
    private int margins = 72;

    public PrintJob(String name, Print document) {
        this.name = name;
        this.document = document;
    }

    /** Sets all four margins, in points from the paper edge; returns this job. */
    public PrintJob setMargins(int margins) {
        this.margins = margins;
        return this;
    }

    public String getName() {
        return name;
    }

    public Print getDocument() {
        return document;
    }

    public int getMargins() {
        return margins;
    }
}
