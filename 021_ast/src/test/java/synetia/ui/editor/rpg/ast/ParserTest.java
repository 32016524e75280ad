/*
 * Feeds small RPG IV sources to Parser and checks the outline it builds: module-level lists of
 * control options, includes, files, constants, variables, prototypes and procedures, and which
 * declarations belong to a procedure instead. Free-form results are cast to Module, while the
 * fixed-form test stays with Ast. The last test skips the parser and calls Tokenizer directly to
 * check a token's text and position.
 */
package synetia.ui.editor.rpg.ast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Runs the parser over small RPG IV sources and checks the outline elements it yields.
 */
class ParserTest {

    private static final String FREE = String.join("\n",
        "**FREE",
        "ctl-opt nomain;",
        "/copy QRPGLESRC,CUSTPR",
        "dcl-f CUSTMAST disk(*ext) keyed;",
        "dcl-f PRTF printer;",
        "dcl-c MAX_ROWS const(100);",
        "dcl-s counter int(10) inz(0);",
        "dcl-s amount packed(7:2);",
        "dcl-ds customer qualified;",
        "  id int(10);",
        "  name varchar(50);",
        "end-ds;",
        "dcl-pr getName varchar(50) extproc('GETNAME');",
        "  id int(10) const;",
        "  flags char(1) options(*nopass);",
        "end-pr;",
        "dcl-proc getName export;",
        "  dcl-pi *n varchar(50);",
        "    id int(10) const;",
        "  end-pi;",
        "  dcl-s local char(10);",
        "  exsr fill;",
        "  return local;",
        "  begsr fill;",
        "    local = 'X';",
        "  endsr;",
        "end-proc;",
        "");

    @Test
    void freeFormOutline() throws Exception {
        Module ast = (Module) new Parser().parse(FREE);

        assertEquals("nomain", ast.listControlOptions().get(0).getName());
        assertEquals("QRPGLESRC,CUSTPR", ast.listIncludes().get(0).getFileUnquoted());

        List<File> files = ast.listFiles();
        assertEquals(2, files.size());
        assertEquals(File.Type.Disk, files.get(0).getType());
        assertEquals(File.Type.Printer, files.get(1).getType());

        // The constant's value is the text inside const(...), here "100" as a string.
        assertEquals("100", ast.listConstants().get(0).value);

        List<AbstractVariable> variables = ast.listVariables();
        // The three entries are counter, amount and the customer data structure. Data structures
        // count as variables here, and the procedure's local variable is not in this list.
        assertEquals(3, variables.size());
        Variable amount = (Variable) variables.get(1);
        assertEquals(Variable.Type.Packed, amount.getType());
        // packed(7:2) splits into length "7" and decimal positions "2", both kept as strings.
        assertEquals("7", amount.getLength());
        assertEquals("2", amount.getDecimalPositions());
        DataStructure customer = (DataStructure) variables.get(2);
        assertTrue(customer.isQualified());
        assertEquals(2, customer.getSubfields().size());

        Prototype prototype = ast.listPrototypes().get(0);
        assertEquals("getName", prototype.getName());
        assertEquals("'GETNAME'", prototype.getExternalProcedure());
        assertEquals(Variable.Type.Varchar, ((Variable) prototype.getReturnValue()).getType());
        assertEquals(2, prototype.getParameters().size());
        // The const parameter id is expected to report itself as passed by reference.
        assertTrue(prototype.getParameters().get(0).isPassedByRef());

        Procedure procedure = ast.listProcedures().get(0);
        assertEquals("getName", procedure.getName());
        assertTrue(procedure.isExported());
        ProcedureInterface pi = procedure.getProcedureInterface();
        assertEquals(1, pi.getParameters().size());
        // The return type comes from dcl-pi varchar(50), giving length "50".
        assertEquals("50", ((Variable) pi.getReturnValue()).getLength());
        // local declarations and subroutines belong to the procedure, not to the module
        assertEquals("local", procedure.listVariables().get(0).getName());
        assertEquals("fill", procedure.listSubroutines().get(0).name().value);
        assertTrue(ast.listSubroutines().isEmpty());
        assertEquals(16, procedure.getFirst().getFirstLine());
        // the parameter is known inside the procedure only, the procedure itself at module level
        assertSame(pi.getParameters().get(0), procedure.getSymbol("ID"));
        assertSame(procedure, ast.getSymbol("GETNAME"));
        // One character past the procedure's start offset lies inside it, so that offset resolves
        // to the procedure. Offset 0 is in "**FREE", outside any procedure, and resolves to null.
        assertSame(procedure, ast.getScope(procedure.getStart().offset + 1));
        assertNull(ast.getScope(0));
    }

    @Test
    void procedureWithoutInterfaceAndDataStructureReturn() throws Exception {
        String src = String.join("\n",
            "**FREE",
            "dcl-pr loadCustomer likeds(customer_t) extpgm;",
            "end-pr;",
            "dcl-proc cleanup;",
            "end-proc;");
        Module ast = (Module) new Parser().parse(src);

        Prototype prototype = ast.listPrototypes().get(0);
        // extpgm without a value yields the prototype name upper-cased as the program name.
        assertEquals("LOADCUSTOMER", prototype.getExternalProgram());
        // likeds(customer_t) makes the return value a DataStructure whose like name is
        // "customer_t".
        assertEquals("customer_t", ((DataStructure) prototype.getReturnValue()).getLike());

        Procedure cleanup = ast.listProcedures().get(0);
        assertFalse(cleanup.isExported());
        // A procedure without dcl-pi still gets a ProcedureInterface, with a null return value and
        // no parameters, so these calls need no null check.
        assertNull(cleanup.getProcedureInterface().getReturnValue());
        assertTrue(cleanup.getProcedureInterface().getParameters().isEmpty());
    }

    @Test
    void fixedFormSpecsGiveNoFreeElements() throws Exception {
        // Column-bound H/F/D/C specs are not free-form statements; only the free-form block
        // inside /free ... /end-free is read as declarations and subroutines.
        String src = String.join("\n",
            "     H NOMAIN",
            "     FCUSTMAST  IF   E           K DISK",
            "     D counter         S             10I 0",
            "      /free",
            "        dcl-s total packed(9:2);",
            "        begsr calc;",
            "          total = 0;",
            "        endsr;",
            "      /end-free");
        Ast ast = new Parser().parse(src);

        // The fixed-form F and H lines produce no file and no control option.
        assertTrue(ast.listFiles().isEmpty());
        assertTrue(ast.listControlOptions().isEmpty());
        // Of the /free block only the begsr is asserted here; the dcl-s inside it is not checked.
        assertEquals(1, ast.listSubroutines().size());
        assertEquals("calc", ast.listSubroutines().get(0).toString());
    }

    @Test
    void subfieldLikedsAndDimExpression() throws Exception {
        Module ast = (Module) new Parser().parse(String.join("\n",
            "**FREE",
            "dcl-ds order qualified;",
            "  dcl-subf address likeds(address_t);",
            "end-ds;",
            "dcl-s lines char(80) dim(MAX_LINES + 1);"));

        DataStructure order = (DataStructure) ast.listVariables().get(0);
        // dcl-subf with likeds turns the subfield into a DataStructure named "address".
        assertEquals("address", ((DataStructure) order.getSubfields().get(0)).getName());
        // The dim expression is kept with its spaces removed: "MAX_LINES + 1" becomes
        // "MAX_LINES+1".
        assertEquals("MAX_LINES+1", ast.listVariables().get(1).getArraySize());
    }

    @Test
    void hyphenOpcodeAtEndOfSourceIsKept() throws Exception {
        // The source ends right after "end-ds", with no semicolon or newline, so the hyphenated
        // opcode is the very last token.
        List<Token> tokens = new Tokenizer().tokenize("dcl-ds a;\nend-ds");
        Token last = tokens.get(tokens.size() - 1);
        assertEquals("end-ds", last.value);
        // Lines count from 0, so the second line is 1, and the token starts at column 0 of that
        // line.
        assertEquals(1, last.line);
        assertEquals(0, last.lineOffset);
    }
}
