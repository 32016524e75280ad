package synetia.ast.rpg.tokenizer;

/**
 * Kind of one source line of an RPG IV member, taken from the specification type in column 6,
 * from column 7 for comments and directives, or from the free-form context of the line.
 */
public enum LineType {
    /**
     * Also used for unknown spec letters and for short lines in free context, so the readers skip
     * them.
     */
    Empty,
    Comment,
    Header,
    File,
    Declaration,
    Input,
    Calculation,
    Output,
    Procedure,
    FreeForm,
    /**
     * Typed on the /free and /end-free marker lines, not on the lines between them.
     */
    FreeFormStart,
    FreeFormEnd,
    Copy,
    Include,
    CompilerDirective
}
