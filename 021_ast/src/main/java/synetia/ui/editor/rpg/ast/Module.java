/*
 * An Ast that also keeps procedures, registering each one as a symbol and as the scope for its
 * source range.
 */
package synetia.ui.editor.rpg.ast;

import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Module extends Ast {

    public Module(List<Statement> statements) {
        super(statements);
    }

    private List<Procedure> procedures = new ArrayList<>();

    public void addProcedure(Procedure procedure) {
        procedures.add(procedure);
        addSymbol(procedure.getName(), procedure);
        List<Statement> statements = procedure.getStatements();
        Token firstToken = statements.get(0).list().get(0);
        List<Token> lastTokens = statements.get(statements.size() - 1).list();
        Token lastToken = lastTokens.get(lastTokens.size() - 1);
        // The closed range runs from the first token's offset to the end of the last token: a
        // first token at 100 and a last token "END-PROC" at 200 give [100, 208].
        scopes.put(Range.closed(firstToken.offset, lastToken.offset + lastToken.value.length()), procedure);
        // Each parameter must be an AbstractVariable or the cast throws; its name is passed to the
        // procedure's own addSymbol.
        for (Parameter parameter : procedure.getProcedureInterface().getParameters()) {
            procedure.addSymbol(((AbstractVariable) parameter).getName(), parameter);
        }
    }

    public List<Procedure> listProcedures() {
        return Collections.unmodifiableList(procedures);
    }

}
