/*
 * Root of the parsed program. It keeps each kind of declaration in its own ordered list. Named
 * ones (variables, constants, files, subroutines, prototypes) also go into one case-insensitive
 * symbol map shared by all kinds. Each of those add methods appends to its list and then calls
 * addSymbol, so a later declaration whose name matches in any letter case replaces the earlier map
 * entry, while both stay in their lists. The list methods return read-only views that still show
 * later additions. Module.addProcedure fills scopes, which maps source offsets to procedures.
 */
package synetia.ui.editor.rpg.ast;

import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Ast extends Element {

    /**
     * Keys compare without regard to case, so "Total" and "TOTAL" are one entry; a null key makes
     * the TreeMap comparator throw.
     */
    final Map<String, Object> symbolMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Offset ranges mapped to the procedure covering them; getScope reads it and
     * Module.addProcedure writes it.
     */
    final RangeMap<Integer, Procedure> scopes = TreeRangeMap.create();

    private final List<AbstractVariable> variables = new ArrayList<>();
    private final List<Constant> constants = new ArrayList<>();
    private final List<ControlFlow> controlFlow = new ArrayList<>();
    private final List<File> files = new LinkedList<>();
    private final List<Subroutine> subroutines = new LinkedList<>();
    private final List<Comment> comments = new LinkedList<>();
    private final List<Include> includes = new LinkedList<>();
    private final List<Prototype> prototypes = new ArrayList<>();

    private final List<ControlOption> controlOptions = new ArrayList<>();

    private List<Token> tokens;

    public Ast(List<Statement> statements) {
        super(statements);
    }

    /**
     * Shared by every add method that registers a name; replaces any entry whose name matches
     * ignoring case.
     */
    public void addSymbol(String name, Object symbol) {
        symbolMap.put(name, symbol);
    }

    public Object getSymbol(String name) {
        return symbolMap.get(name);
    }

    /**
     * Checks identity, not equals, in a linear scan of all map values; an object whose name was
     * later taken by another symbol reports false.
     */
    public boolean isDeclared(Object symbol) {
        for (Object object : symbolMap.values()) {
            if (object == symbol) {
                return true;
            }
        }
        return false;
    }

    public void addPrototype(Prototype prototype) {
        prototypes.add(prototype);
        addSymbol(prototype.getName(), prototype);
    }

    public List<Prototype> listPrototypes() {
        return Collections.unmodifiableList(prototypes);
    }

    public void addVariable(AbstractVariable variable) {
        variables.add(variable);
        addSymbol(variable.name, variable);
    }

    public List<AbstractVariable> listVariables() {
        return Collections.unmodifiableList(variables);
    }

    public void addConstant(Constant constant) {
        constants.add(constant);
        addSymbol(constant.name.toString(), constant);
    }

    public List<Constant> listConstants() {
        return Collections.unmodifiableList(constants);
    }

    public List<ControlOption> listControlOptions() {
        return Collections.unmodifiableList(controlOptions);
    }

    /**
     * setFilename must have run before this call, since a null filename cannot be a map key.
     */
    public void addFile(File file) {
        files.add(file);
        addSymbol(file.getFilename(), file);
    }

    /**
     * Comments, includes, control options and control flow go only into their lists and never into
     * the symbol map.
     */
    public void addComment(Comment comment) {
        comments.add(comment);
    }

    public void addInclude(Include include) {
        includes.add(include);
    }

    public List<File> listFiles() {
        return Collections.unmodifiableList(files);
    }

    public void addSubroutine(Subroutine subroutine) {
        subroutines.add(subroutine);
        addSymbol(subroutine.name().toString(), subroutine);
    }

    public void addControlOption(ControlOption controlOption) {
        controlOptions.add(controlOption);
    }

    /**
     * Linear scan returning the first option whose name matches ignoring case, or null when none
     * does; a null name throws.
     */
    public ControlOption getControlOption(String name) {
        for (ControlOption co : controlOptions) {
            if (name.equalsIgnoreCase(co.getName())) {
                return co;
            }
        }
        return null;
    }

    public List<Subroutine> listSubroutines() {
        return Collections.unmodifiableList(subroutines);
    }

    public List<Comment> listComments() {
        return Collections.unmodifiableList(comments);
    }

    public void setTokens(List<Token> tokens) {
        this.tokens = tokens;
    }

    /**
     * setTokens must run first, because unmodifiableList throws on a null list.
     */
    public List<Token> listTokens() {
        return Collections.unmodifiableList(tokens);
    }

    public List<Include> listIncludes() {
        return Collections.unmodifiableList(includes);
    }

    /**
     * Returns the procedure whose closed range holds the offset, or null for an offset outside
     * every procedure.
     */
    public Procedure getScope(int offset) {
        return scopes.get(offset);
    }

    public void addControlFlow(ControlFlow pControlFlow) {
        this.controlFlow.add(pControlFlow);
    }

    public List<ControlFlow> getControlFlow() {
        return Collections.unmodifiableList(controlFlow);
    }
}
