/*
 * Checks that ASTBuilder.buildAST turns RPG source text into an AST whose line types, control
 * keywords, includes, files, subroutines, prototypes and procedures land on the expected 1-based
 * lines. Two tests share the fixed-form fixture FIXED: one checks structure, the other reads the
 * ILEDocs block attached to its prototype. Two more tests build their own sources: one mixes
 * free-form statements with a triple-slash block, the other continues a parameter name onto a
 * second line. Each test builds a fresh AST, so the tests share no state beyond the constant text.
 */
package synetia.ast.rpg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import synetia.ast.rpg.iledocs.ILEDocs;
import synetia.ast.rpg.token.Include;
import synetia.ast.rpg.token.control.Keyword;
import synetia.ast.rpg.tokenizer.LineType;

class ASTBuilderTest {

    private static final String FIXED = String.join("\n",
        "     H NOMAIN DFTACTGRP(*NO) BNDDIR('UTIL')",                                 // 1
        "     FCUSTMAST  IF   E           K DISK",                                     // 2
        "      /COPY QRPGLESRC,CUSTPR",                                               // 3
        "      * plain comment",                                                      // 4
        "     /**",                                                                   // 5
        "      * Returns the customer name",                                          // 6
        "      * Reads CUSTMAST by key.",                                             // 7
        "      * @param customer id",                                                 // 8
        "      * @return name, blank",                                                //  9
        "      *   when not found",                                                   // 10
        "      * @author jdoe",                                                       // 11
        "      * @link http://example.org/cust Customer docs",                        // 12
        "      */",                                                                   // 13
        "     D getCustomerName...",                                                  // 14
        "     D                 PR            50A   varying",                        // 15
        "     D  id                           10I 0 const",                           // 16
        "     D counter         S             10I 0",                                 // 17
        "     P getCustomerName...",                                                  // 18
        "     P                 B                   EXPORT",                          // 19
        "     C     id            chain     CUSTMAST",                                // 20
        "     C                   exsr      clear",                                   // 21
        "     C     clear         begsr",                                             // 22
        "     C                   endsr",                                             // 23
        "     P                 E",                                                   // 24
        "      /free",                                                                // 25
        "        counter += 1;",                                                      // 26
        "      /end-free");                                                           // 27

    @Test
    void fixedFormSpecifications() throws Exception {
        AST ast = ASTBuilder.buildAST(FIXED);

        assertEquals(27, ast.getNumberOfLines());
        assertEquals(LineType.Header, ast.getLineType(1));
        assertEquals(LineType.Copy, ast.getLineType(3));
        assertEquals(LineType.Comment, ast.getLineType(4));
        assertEquals(LineType.Calculation, ast.getLineType(20));
        assertEquals(LineType.FreeFormStart, ast.getLineType(25));
        assertEquals(LineType.FreeForm, ast.getLineType(26));
        assertNull(ast.getLineAt(28));

        assertEquals(1, ast.getControlKeyword(Keyword.Keywords.NO_MAIN_PROCEDURE).length);
        assertEquals(1, ast.getControlKeyword(Keyword.Keywords.BINDING_DIRECTORY).length);
        assertEquals(0, ast.getControlKeyword(Keyword.Keywords.MAIN_PROCEDURE).length);

        Include include = ast.getIncludes()[0];
        assertEquals("QRPGLESRC,CUSTPR", include.getIncludedFile());
        assertEquals(3, include.getLineNumber());
        assertEquals("CUSTMAST", ast.getFiles()[0].getValue());
        assertEquals("clear", ast.getSubroutines()[0].getValue());
        assertEquals(22, ast.getSubroutines()[0].getLineNumber());

        Prototype prototype = ast.getPrototypes()[0];
        assertEquals("getCustomerName", prototype.getName());
        assertEquals(14, prototype.getStartLine());
        assertEquals(16, prototype.getEndLine());
        assertTrue(prototype.isDocumented());

        // The name is asked for in upper case while the source writes getCustomerName, so the
        // lookup is expected to ignore case.
        Procedure procedure = ast.getProcedure("GETCUSTOMERNAME");
        assertTrue(procedure.isExported());
        assertEquals(18, procedure.getStartLine());
        assertEquals(24, procedure.getEndLine());
        assertFalse(procedure.isDocumented());
    }

    @Test
    void iledocsTags() throws Exception {
        ILEDocs docs = ASTBuilder.buildAST(FIXED).getPrototypes()[0].getDocumentation();

        assertEquals("Returns the customer name", docs.getBriefDescription());
        assertEquals("Reads CUSTMAST by key.", docs.getDescription());
        assertArrayEquals(new String[] { "customer id" }, docs.getParameterDescriptions());
        assertEquals("name, blank when not found", docs.getReturnValueDescription());
        assertEquals("jdoe", docs.getAuthor());
        // The link text is split at its first run of blanks: the url before it, the description
        // after.
        assertEquals("http://example.org/cust", docs.getLinks()[0].getUrl());
        assertEquals("Customer docs", docs.getLinks()[0].getDescription());
        assertFalse(docs.isDeprecated());
        // The block has no date tag, so the lookup gives an empty string rather than null; the
        // warnings likewise give an empty array.
        assertEquals("", docs.getDate());
        assertEquals(0, docs.getWarnings().length);
    }

    @Test
    void freeFormStatementsInFixedSource() throws Exception {
        String src = String.join("\n",
            "     H DFTACTGRP(*NO)",                        // 1
            "      /INCLUDE '/home/src/util.rpgleinc'",      // 2
            "       ctl-opt main(run);",                     // 3
            "       dcl-f PRTF printer;",                    // 4
            "       ///",                                    // 5
            "       // Runs the report",                     // 6
            "       // @deprecated use runAll",              // 7
            "       // @warning slow",                       // 8
            "       ///",                                    // 9
            "",                                              // 10
            "       dcl-pr run extpgm;",                     // 11
            "       end-pr;",                                // 12
            "       dcl-proc run;",                          // 13
            "         begsr print;",                         // 14
            "         endsr;",                               // 15
            "       end-proc;");                             // 16
        AST ast = ASTBuilder.buildAST(src);

        // The include argument is kept as written, quotes included.
        assertEquals("'/home/src/util.rpgleinc'", ast.getIncludes()[0].getIncludedFile());
        assertEquals(3, ast.getControlKeyword(Keyword.Keywords.MAIN_PROCEDURE)[0].getLineNumber());
        assertEquals("PRTF", ast.getFiles()[0].getValue());

        Prototype prototype = ast.getPrototypes()[0];
        assertEquals(11, prototype.getStartLine());
        assertEquals(12, prototype.getEndLine());
        ILEDocs docs = prototype.getDocumentation();
        assertEquals("Runs the report", docs.getBriefDescription());
        assertTrue(docs.isDeprecated());
        // The text after the deprecated tag name is its description; trailing words are kept as
        // they are.
        assertEquals("use runAll", docs.getDeprecatedDescription());
        assertArrayEquals(new String[] { "slow" }, docs.getWarnings());

        Procedure procedure = ast.getProcedures()[0];
        assertEquals(13, procedure.getStartLine());
        assertEquals(16, procedure.getEndLine());
        assertEquals(14, ast.getSubroutines()[0].getLineNumber());
    }

    @Test
    void prototypeParameterWithLongName() throws Exception {
        String src = String.join("\n",
            "     D getCustomer     PR            50A",                  // 1
            "     D  customerIdentification...",                          // 2
            "     D                               10I 0 const",          // 3
            "     D  flags                         1A   options(*nopass)", // 4
            "     D counter         S             10I 0");                // 5
        Prototype prototype = ASTBuilder.buildAST(src).getPrototypes()[0];
        assertEquals(1, prototype.getStartLine());
        assertEquals(4, prototype.getEndLine());
    }
}
