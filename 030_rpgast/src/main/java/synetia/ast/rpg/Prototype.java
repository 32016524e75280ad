package synetia.ast.rpg;

import synetia.ast.rpg.iledocs.ILEDocs;

/**
 * A prototype: a PR definition with its parameter lines, or dcl-pr to end-pr.
 */
public class Prototype extends PositionalAbstractProgramFragment {

    /**
     * The end line is set later through setEndLine.
     */
    public Prototype(String name, int startLine, ILEDocs documentation) {
        super(name, startLine, documentation);
    }
}
