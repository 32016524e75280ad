package synetia.ast.rpg;

import synetia.ast.rpg.iledocs.ILEDocs;

/**
 * A procedure: P specifications from B to E, or dcl-proc to end-proc.
 */
public class Procedure extends PositionalAbstractProgramFragment {

    /**
     * Taken from the EXPORT keyword of the B spec, or from the free parser.
     */
    private final boolean exported;

    public Procedure(String name, int startLine, boolean exported, ILEDocs documentation) {
        super(name, startLine, documentation);
        this.exported = exported;
    }

    public boolean isExported() {
        return exported;
    }
}
