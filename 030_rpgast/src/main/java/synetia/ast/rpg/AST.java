package synetia.ast.rpg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import synetia.ast.rpg.token.Include;
import synetia.ast.rpg.token.control.Keyword;
import synetia.ast.rpg.tokenizer.Line;
import synetia.ast.rpg.tokenizer.LineType;
import synetia.ast.rpg.tokenizer.Token;

/**
 * Outline of an RPG IV source that is not fully free: its typed lines, and the procedures,
 * prototypes, includes, control keywords, files and subroutines found in fixed-form
 * specifications and free-form statements alike. Lines are numbered from 1. Built by
 * {@link ASTBuilder}.
 */
public class AST {

    private final List<Line> lines;
    private final List<Procedure> procedures = new ArrayList<>();
    private final List<Prototype> prototypes = new ArrayList<>();
    private final List<Include> includes = new ArrayList<>();
    private final List<Keyword> controlKeywords = new ArrayList<>();
    private final List<Token> files = new ArrayList<>();
    private final List<Token> subroutines = new ArrayList<>();

    public AST(List<Line> lines) {
        // Copied before wrapping, so later changes to the caller's list do not reach the outline.
        this.lines = Collections.unmodifiableList(new ArrayList<>(lines));
    }

    /**
     * The adders are package-private, so only code in this package fills the outline; ASTBuilder
     * calls sort() once all are added.
     */
    void addProcedure(Procedure procedure) {
        procedures.add(procedure);
    }

    void addPrototype(Prototype prototype) {
        prototypes.add(prototype);
    }

    void addInclude(Include include) {
        includes.add(include);
    }

    void addControlKeyword(Keyword keyword) {
        controlKeywords.add(keyword);
    }

    void addFile(Token file) {
        files.add(file);
    }

    void addSubroutine(Token subroutine) {
        subroutines.add(subroutine);
    }

    /**
     * Elements found in free-form statements follow those of the fixed-form specifications, so
     * lists are sorted by line before they are handed out.
     */
    void sort() {
        // List.sort is stable, so elements on the same line keep the order they were added in,
        // fixed-form ones first. Includes are not sorted because only the fixed-form pass adds
        // them, and it walks the lines in order.
        procedures.sort((a, b) -> a.getStartLine() - b.getStartLine());
        prototypes.sort((a, b) -> a.getStartLine() - b.getStartLine());
        controlKeywords.sort((a, b) -> a.getLineNumber() - b.getLineNumber());
        files.sort((a, b) -> a.getLineNumber() - b.getLineNumber());
        subroutines.sort((a, b) -> a.getLineNumber() - b.getLineNumber());
    }

    public int getNumberOfLines() {
        return lines.size();
    }

    /**
     * @param number 1-based line number
     * @return the line, or null outside 1..getNumberOfLines()
     */
    public Line getLineAt(int number) {
        // Line numbers are 1-based. Both 0 and values past the end give null rather than an
        // exception.
        if (number < 1 || number > lines.size()) {
            return null;
        }
        return lines.get(number - 1);
    }

    /**
     * @param number 1-based line number
     * @return the type, or null outside 1..getNumberOfLines()
     */
    public LineType getLineType(int number) {
        Line line = getLineAt(number);
        return line == null ? null : line.getType();
    }

    public Procedure[] getProcedures() {
        // A new array on every call; changing it leaves the outline unchanged.
        return procedures.toArray(new Procedure[procedures.size()]);
    }

    /**
     * Case-insensitive; null when there is no procedure of that name.
     */
    public Procedure getProcedure(String name) {
        // After sort() the first match is the procedure with the lowest start line. A null name
        // matches nothing, so it gives null.
        for (Procedure procedure : procedures) {
            if (procedure.getName().equalsIgnoreCase(name)) {
                return procedure;
            }
        }
        return null;
    }

    public Prototype[] getPrototypes() {
        return prototypes.toArray(new Prototype[prototypes.size()]);
    }

    public Include[] getIncludes() {
        return includes.toArray(new Include[includes.size()]);
    }

    /**
     * All control keywords of that kind; an empty array when the source has none.
     */
    public Keyword[] getControlKeyword(Keyword.Keywords keyword) {
        List<Keyword> found = new ArrayList<>();
        for (Keyword k : controlKeywords) {
            // Unlisted keywords have a null kind, so passing null returns exactly those.
            if (k.getKeyword() == keyword) {
                found.add(k);
            }
        }
        return found.toArray(new Keyword[found.size()]);
    }

    /**
     * File names from F specifications and dcl-f statements.
     */
    public Token[] getFiles() {
        return files.toArray(new Token[files.size()]);
    }

    /**
     * Subroutine names from BEGSR calculations and begsr statements.
     */
    public Token[] getSubroutines() {
        return subroutines.toArray(new Token[subroutines.size()]);
    }
}
