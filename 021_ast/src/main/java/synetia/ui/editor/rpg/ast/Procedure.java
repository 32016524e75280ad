package synetia.ui.editor.rpg.ast;

import java.util.List;

/**
 * A dcl-proc ... end-proc block. It is an Ast of its own, so local declarations and the
 * parameters of its interface live in its symbol table.
 */
public class Procedure extends Ast {

    /**
     * Created once and filled in place, so callers never see null, even for a procedure without
     * dcl-pi.
     */
    private final ProcedureInterface procedureInterface = new ProcedureInterface();
    private boolean exported = false;

    public Procedure(List<Statement> statements) {
        super(statements);
    }

    /**
     * Never null: a procedure without dcl-pi has an interface with no parameters and no return
     * value.
     */
    public ProcedureInterface getProcedureInterface() {
        return procedureInterface;
    }

    public boolean isExported() {
        return exported;
    }

    public void setExported(boolean exported) {
        this.exported = exported;
    }

    @Override
    public String toString() {
        // The outline shows a procedure by its name.
        return getName();
    }

}
