/*
 * Runs each builder (free RPG, RPG IV and CL) on a small inline source and checks the Program it
 * returns. It checks the program-level title, author and project taken from the first block, and
 * the descriptions of constants and variables. It also checks how a procedure and a prototype of
 * one name merge into a single documented entry. The free-form test covers the tags of a procedure
 * block: parameter, return value, escape messages with and without an id, and info. The last test
 * covers a /// block that the declaration line itself ends.
 */
package synetia.iledocs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import synetia.iledocs.cl.ClIledocsBuilder;
import synetia.iledocs.model.EscapeMessage;
import synetia.iledocs.model.Procedure;
import synetia.iledocs.model.Program;
import synetia.iledocs.model.Variable;
import synetia.iledocs.rpg.FreeRpgIledocsBuilder;
import synetia.iledocs.rpg.RpgIledocsBuilder;

class IledocsBuilderTest {

    @Test
    void freeFormProcedureWithPrototypeAndDocs() throws Exception {
        // The first block, before ctl-opt, should give the program title, author and project. The
        // prototype getName has no block of its own while the procedure getName has one, so the
        // merged entry must carry the procedure's docs.
        String src = String.join("\n",
            "**FREE",
            "///",
            "// Customer services",
            "// @author jdoe",
            "// @project CRM",
            "///",
            "ctl-opt nomain;",
            "/include qrpglesrc,custpr",
            "",
            "///",
            "// Maximum number of rows",
            "///",
            "dcl-c MAX_ROWS 100;",
            "dcl-s lastId int(10);",
            "",
            "dcl-pr getName varchar(50);",
            "  id int(10) const;",
            "end-pr;",
            "",
            "///",
            "// Returns the customer name",
            "// Looks the customer up by id.",
            "// @param Customer id",
            "// @return Name or blank",
            "// @throws CPF9898 Customer locked",
            "// @throws when the file is missing",
            "// @info cached",
            "///",
            "dcl-proc getName export;",
            "  dcl-pi *n varchar(50);",
            "    id int(10) const;",
            "  end-pi;",
            "  return '';",
            "end-proc;");
        Program program = new FreeRpgIledocsBuilder().build(null, src);

        assertEquals("Customer services", program.getTitle());
        assertEquals("jdoe", program.getAuthor());
        assertEquals("CRM", program.getProject());
        assertEquals("Maximum number of rows", program.getConstants().get(0).getDescription());
        assertEquals("lastId", program.getVariables().get(0).getName());
        // lastId has no block above it, so its description is expected as an empty string rather
        // than null.
        assertEquals("", program.getVariables().get(0).getDescription());

        // prototype and procedure of one name give one entry, with the documented block
        List<Procedure> procedures = program.getProcedures();
        // FreeRpgIledocsBuilder keys entries by the upper-cased name, so getName from the
        // procedure list and from the prototype list collapse into one entry. The procedure is put
        // first and is documented, so the undocumented prototype does not replace it.
        assertEquals(1, procedures.size());
        Procedure procedure = procedures.get(0);
        assertEquals("Returns the customer name", procedure.getTitle());
        assertEquals("Looks the customer up by id.", procedure.getDescription());
        Variable parameter = procedure.getParameters().get(0);
        assertEquals("id", parameter.getName());
        // The @param tag names no parameter, so its text is expected to go to the first parameter,
        // whose name comes from the procedure interface.
        assertEquals("Customer id", parameter.getDescription());
        assertEquals("Name or blank", procedure.getReturnValue().getDescription());
        List<EscapeMessage> messages = procedure.getEscapeMessages();
        assertEquals("CPF9898", messages.get(0).getId());
        assertEquals("Customer locked", messages.get(0).getDescription());
        // The second @throws line is expected to give an empty id, with all of its text as the
        // description.
        assertEquals("", messages.get(1).getId());
        assertEquals("when the file is missing", messages.get(1).getDescription());
        assertEquals("cached", procedure.getInfos().get(0));
    }

    @Test
    void fixedFormPrototypeDocumentsProcedure() throws Exception {
        // The source is fixed-form. The block sits above the prototype closeAll, not above its P
        // specs, and helper has no block at all.
        String src = String.join("\n",
            "     H NOMAIN",
            "     /**",
            "      * Closes the files",
            "      * @deprecated use shutdown",
            "      */",
            "     D closeAll        PR",
            "     P closeAll        B                   EXPORT",
            "     P closeAll        E",
            "     P helper          B",
            "     P helper          E");
        Program program = new RpgIledocsBuilder().build(null, src);

        // The only block documents closeAll, so the program title is expected as an empty string.
        assertEquals("", program.getTitle());
        List<Procedure> procedures = program.getProcedures();
        assertEquals(2, procedures.size());
        // RpgIledocsBuilder puts procedures before prototypes. The documented prototype replaces
        // the undocumented closeAll procedure under the same key. A LinkedHashMap keeps a replaced
        // key in its first position, so closeAll stays first and helper second.
        assertEquals("Closes the files", procedures.get(0).getTitle());
        assertEquals("use shutdown", procedures.get(0).getDeprecated());
        assertEquals("helper", procedures.get(1).getName());
        // The RPG IV builder always passes an empty parameter list, and helper has no block, so
        // the test expects no return value and no parameters.
        assertNull(procedures.get(1).getReturnValue());
        assertTrue(procedures.get(1).getParameters().isEmpty());
    }

    @Test
    void clProgramAndVariables() throws Exception {
        String src = String.join("\n",
            "/**",
            " * Nightly backup",
            " * @author ops",
            " */",
            "PGM PARM(&LIB)",
            "  DCL VAR(&LIB) TYPE(*CHAR) LEN(10)",
            "  /** Number of saved objects */",
            "  DCL VAR(&COUNT) TYPE(*DEC) LEN(5 0)",
            "  SAVLIB LIB(&LIB) DEV(*SAVF)",
            "ENDPGM");
        Program program = new ClIledocsBuilder().build(null, src);

        assertEquals("Nightly backup", program.getTitle());
        assertEquals("ops", program.getAuthor());
        assertEquals(2, program.getVariables().size());
        assertEquals("", program.getVariables().get(0).getDescription());
        assertEquals("&COUNT", program.getVariables().get(1).getName());
        assertEquals("Number of saved objects", program.getVariables().get(1).getDescription());
    }

    @Test
    void slashBlockClosedByElementLine() throws Exception {
        // The second /// block has no closing /// line, so the dcl-c line is expected to end it.
        // That block must still describe MAX_ROWS, and the earlier closed block must still give
        // the program title.
        String src = String.join("\n",
            "**FREE",
            "///",
            "// Customer services",
            "///",
            "",
            "///",
            "// Maximum number of rows",
            "dcl-c MAX_ROWS 100;");
        Program program = new FreeRpgIledocsBuilder().build(null, src);

        assertEquals("Maximum number of rows", program.getConstants().get(0).getDescription());
        assertEquals("Customer services", program.getTitle());
    }
}
