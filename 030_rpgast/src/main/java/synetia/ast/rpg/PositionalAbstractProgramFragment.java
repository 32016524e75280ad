package synetia.ast.rpg;

import synetia.ast.rpg.iledocs.ILEDocs;

/**
 * A named part of the source that spans whole lines, with its 1-based first and last line and the
 * ILEDocs block written right before it, if any.
 */
public abstract class PositionalAbstractProgramFragment {

    private final String name;
    private final int startLine;
    private int endLine;
    private final ILEDocs documentation;

    protected PositionalAbstractProgramFragment(String name, int startLine, ILEDocs documentation) {
        this.name = name;
        this.startLine = startLine;
        // Starts equal to the start line, so a fragment that is never closed spans one line.
        this.endLine = startLine;
        this.documentation = documentation;
    }

    public String getName() {
        return name;
    }

    public int getStartLine() {
        return startLine;
    }

    public int getEndLine() {
        return endLine;
    }

    /**
     * Set by the builder when the end is found. It is not checked against the start line.
     */
    public void setEndLine(int endLine) {
        this.endLine = endLine;
    }

    public boolean isDocumented() {
        // True only when an ILEDocs block was keyed to the start line.
        return documentation != null;
    }

    /**
     * Null when no ILEDocs block precedes the fragment.
     */
    public ILEDocs getDocumentation() {
        return documentation;
    }

    @Override
    public String toString() {
        return name;
    }
}
