/*
 * Collects what a parse finds: parameters, variables, files, subroutines, comments and labels,
 * each in the order added, plus the full token list. Callers append through the add methods and
 * read through list methods. Those return unmodifiable views of the live lists, so later additions
 * show through a view already handed out.
 */
package synetia.ui.editor.cl.ast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Ast {
    private final List<Parameter> parameters = new LinkedList<>();
    private final List<Variable> variables = new ArrayList<>();
    private final List<File> files = new LinkedList<>();
    private final List<Subroutine> subroutines = new LinkedList<>();
    private final List<Comment> comments = new LinkedList<>();
    private final List<Label> labels = new LinkedList<>();

    /**
     * Set after parsing; the caller's list is kept by reference, so listTokens reflects later
     * changes to it.
     */
    private List<AbstractToken> tokens;

    public void addParameter(Parameter parameter) {
        parameters.add(parameter);
    }

    public List<Parameter> listParameters() {
        return Collections.unmodifiableList(parameters);
    }

    public void addVariable(Variable v) {
        variables.add(v);
    }

    public List<Variable> listVariables() {
        return Collections.unmodifiableList(variables);
    }

    public List<Label> listLabels() {
        return Collections.unmodifiableList(labels);
    }

    public void addLabel(Label l) {
        labels.add(l);
    }

    public void addFile(File f) {
        files.add(f);
    }

    public void addComment(Comment comment) {
        comments.add(comment);
    }

    public List<File> listFiles() {
        return Collections.unmodifiableList(files);
    }

    public void addSubroutine(Subroutine subroutine) {
        subroutines.add(subroutine);
    }

    public List<Subroutine> listSubroutines() {
        return Collections.unmodifiableList(subroutines);
    }

    public List<Comment> listComments() {
        return Collections.unmodifiableList(comments);
    }

    public void setTokens(List<AbstractToken> tokens) {
        this.tokens = tokens;
    }

    /**
     * Before setTokens is called the field is null, and unmodifiableList throws
     * NullPointerException on null.
     */
    public List<AbstractToken> listTokens() {
        return Collections.unmodifiableList(tokens);
    }
}
