/*
 * Parses a small CL program and checks the outline it yields: parameters from PGM PARM, variables
 * from both the keyword and the positional DCL form, the library, file and record format of a
 * qualified DCLF, the label before CALLSUBR and one subroutine with its statements. The second
 * test feeds statements that are still being typed and checks that only the complete ones reach
 * the outline. Each test builds a fresh Parser and reads the result only through the list methods
 * of the Ast.
 */
package synetia.ui.editor.cl.ast;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The CL outline (variables, labels, files, subroutines, parameters) comes from this parser. */
class ParserTest {

    /**
     * The keyword form VAR(&NAME) TYPE(*CHAR) LEN(10) and the positional form &COUNT *DEC (5 2)
     * are both present, so both DCL forms are parsed; the trailing empty string ends ENDPGM with a
     * newline.
     */
    private static final String SOURCE = String.join("\n",
            "             PGM        PARM(&NAME &COUNT) /* entry */",
            "             DCL        VAR(&NAME) TYPE(*CHAR) LEN(10)",
            "             DCL        &COUNT *DEC (5 2)",
            "             DCLF       FILE(MYLIB/CUSTF) RCDFMT(CUSTR)",
            " LOOP:       CALLSUBR   SUBR(WORK)",
            "             SUBR       SUBR(WORK)",
            "             SNDPGMMSG  MSG('hi')",
            "             ENDSUBR",
            "             ENDPGM", "");

    @Test
    void readsDeclarationsLabelsFilesAndSubroutines() throws Exception {
        Ast ast = new Parser().parse(SOURCE);

        // Parameter names come back without the ampersand, while variable names below keep it
        // ("&NAME").
        assertEquals(List.of("NAME", "COUNT"),
                ast.listParameters().stream().map(Parameter::getName).collect(Collectors.toList()));

        List<Variable> vars = ast.listVariables();
        assertEquals(2, vars.size());
        assertEquals("&NAME", vars.get(0).getName().value);
        assertEquals(Variable.Type.Character, vars.get(0).getType());
        assertEquals(10, vars.get(0).getLength());
        assertEquals(Variable.Type.Decimal, vars.get(1).getType());
        // The positional (5 2) gives length 5 and 2 decimal positions.
        assertEquals(5, vars.get(1).getLength());
        assertEquals(2, vars.get(1).getDecimalPositions());

        File file = ast.listFiles().get(0);
        assertEquals("MYLIB", file.getLibrary());
        assertEquals("CUSTF", file.getFile());
        assertEquals("CUSTR", file.getRecordFormat());

        assertEquals("LOOP", ast.listLabels().get(0).value);
        assertEquals(1, ast.listSubroutines().size());
        assertEquals("WORK", ast.listSubroutines().get(0).getName());
        // WORK counts three statements although only SNDPGMMSG lies between SUBR and ENDSUBR, so
        // list() holds more than the body alone.
        assertEquals(3, ast.listSubroutines().get(0).list().size());
    }

    /** Statements still being typed leave the rest of the outline as it is. */
    @Test
    void incompleteStatementsAreSkipped() throws Exception {
        // Each line breaks a statement in its own way: DCLF with no value, DCLF with a positional
        // name, DCL with an unclosed LEN(5, DCL with no LEN, and SUBR with no name.
        Ast ast = new Parser().parse(String.join("\n",
                "             PGM",
                "             DCLF       FILE",
                "             DCLF       FILE CUSTF",
                "             DCL        VAR(&A) TYPE(*CHAR) LEN(5",
                "             DCL        VAR(&B) TYPE(*CHAR)",
                "             SUBR", ""));

        // &A is dropped because LEN( is never closed, while &B, which merely lacks LEN, still
        // counts.
        assertEquals(List.of("&B"), ast.listVariables().stream().map(v -> v.getName().value).collect(Collectors.toList()));
        assertEquals(0, ast.listFiles().size());
        assertEquals(1, ast.listSubroutines().size());
        // A SUBR without a name still opens a subroutine, whose name is then null.
        assertEquals(null, ast.listSubroutines().get(0).getName());
    }
}
