/*
 * Splits the source into lines, types each one with classify while tracking whether a /free block
 * is open, and keeps them in a new AST. Lines typed FreeForm are copied into a second text that
 * has one line per source line, and that text goes to the free-form parser only if it is not
 * blank. The fixed-form pass walks the typed lines with state for the open procedure, the open
 * prototype and a pending long name. Both passes look up ILEDocs blocks by an element's 1-based
 * start line, and sort runs after both have added their elements.
 */
package synetia.ast.rpg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import synetia.ast.rpg.iledocs.ILEDocs;
import synetia.ast.rpg.token.Include;
import synetia.ast.rpg.token.control.Keyword;
import synetia.ast.rpg.tokenizer.Line;
import synetia.ast.rpg.tokenizer.LineType;
import synetia.ast.rpg.tokenizer.Token;
import synetia.ui.editor.rpg.ast.ControlOption;
import synetia.ui.editor.rpg.ast.Element;
import synetia.ui.editor.rpg.ast.File;
import synetia.ui.editor.rpg.ast.Module;
import synetia.ui.editor.rpg.ast.Parser;
import synetia.ui.editor.rpg.ast.Subroutine;

/**
 * Builds an {@link AST} from RPG IV source text. Fixed-form specifications are read by column (spec
 * type in column 6, names in 7-21, P/D spec type in 24-25, keywords in 44-80, C spec factor 1 in
 * 12-25 and op-code in 26-35). Free-form lines (inside /free ... /end-free, lines with columns 6
 * and 7 blank, or a whole **FREE source) are handed to the free-form {@link Parser}.
 */
public class ASTBuilder {

    /**
     * Group 1 is a keyword name and optional group 2 its parenthesised argument, which may not
     * contain ')'; 'DFTACTGRP(*NO) OPTION(*SRCSTMT)' gives two matches, DFTACTGRP and OPTION, and
     * words inside the parentheses are never reported.
     */
    private static final Pattern KEYWORD = Pattern.compile("([A-Za-z][A-Za-z0-9_-]*)\\s*(\\(([^)]*)\\))?");

    private ASTBuilder() {
    }

    public static AST buildAST(String source) throws Exception {
        // The -1 limit keeps trailing empty strings, so 'A\nB\n' gives three lines, the last one
        // empty; '\r?\n' also accepts CRLF endings.
        List<String> raw = Arrays.asList(source.split("\r?\n", -1));
        boolean fullFree = !raw.isEmpty() && raw.get(0).trim().toUpperCase(Locale.ROOT).startsWith("**FREE");

        List<Line> lines = new ArrayList<>();
        StringBuilder freeText = new StringBuilder();
        boolean inFreeBlock = false;
        for (int i = 0; i < raw.size(); i++) {
            String data = raw.get(i);
            // The **FREE line is typed as a directive, so it never reaches the parser; every other
            // line is classified with the block state left by the line before it.
            LineType type = (fullFree && i == 0) ? LineType.CompilerDirective : classify(data, fullFree, inFreeBlock);
            if (type == LineType.FreeFormStart) {
                inFreeBlock = true;
            } else if (type == LineType.FreeFormEnd) {
                inFreeBlock = false;
            }
            lines.add(new Line(i + 1, data, type));
            // Only free-form lines reach the free parser; the others stay as empty lines so that
            // line numbers and columns are kept.
            if (type == LineType.FreeForm) {
                // In fixed source the first seven characters become seven blanks, so text there,
                // such as a sequence number, never reaches the parser while the statement stays at
                // its column.
                freeText.append(fullFree ? data : "       " + data.substring(Math.min(7, data.length())));
            }
            freeText.append('\n');
        }

        AST ast = new AST(lines);
        Map<Integer, ILEDocs> docs = ILEDocs.parseBlocks(raw);
        readFixedForm(ast, lines, docs);
        if (freeText.toString().trim().length() > 0) {
            readFreeForm(ast, (Module) new Parser().parse(freeText.toString()), lines, docs);
        }
        ast.sort();
        return ast;
    }

    /**
     * Same rules as the format line of the editor: column 6 gives the specification, column 7 a
     * comment or directive.
     */
    static LineType classify(String line, boolean fullFree, boolean inFreeBlock) {
        String upper = line.toUpperCase(Locale.ROOT);
        String trimmed = upper.trim();
        if (trimmed.isEmpty()) {
            return LineType.Empty;
        }
        String directive = fullFree ? trimmed : upper.substring(Math.min(6, upper.length())).trim();
        // A fixed-form directive needs '/' exactly in column 7: six blanks followed by '/COPY
        // QRPGLESRC,PROTOS' gives Copy.
        boolean directiveColumn = fullFree || (upper.length() > 6 && upper.charAt(6) == '/');
        if (directiveColumn && directive.startsWith("/") && !directive.startsWith("//")) {
            if (directive.startsWith("/COPY")) {
                return LineType.Copy;
            } else if (directive.startsWith("/INCLUDE")) {
                return LineType.Include;
            } else if (directive.startsWith("/FREE")) {
                return LineType.FreeFormStart;
            } else if (directive.startsWith("/END-FREE")) {
                return LineType.FreeFormEnd;
            } else if (!directive.startsWith("/*")) {
                return LineType.CompilerDirective;
            }
        }
        if (trimmed.startsWith("//") || trimmed.startsWith("/**") || trimmed.startsWith("*/")) {
            return LineType.Comment;
        }
        if (fullFree) {
            return LineType.FreeForm;
        }
        if (upper.length() > 6 && upper.charAt(6) == '*') {
            return LineType.Comment;
        }
        char spec = upper.length() > 5 ? upper.charAt(5) : ' ';
        // An open /free block wins over column 6, so inside one even a line with C in column 6 is
        // free; a free line needs text past column 7, because buildAST drops the first seven
        // characters, and a shorter one counts as Empty.
        if (inFreeBlock || (spec == ' ' && (upper.length() < 7 || upper.charAt(6) == ' '))) {
            return upper.length() > 7 ? LineType.FreeForm : LineType.Empty;
        }
        switch (spec) {
        case 'H':
            return LineType.Header;
        case 'F':
            return LineType.File;
        case 'D':
            return LineType.Declaration;
        case 'I':
            return LineType.Input;
        case 'C':
            return LineType.Calculation;
        case 'O':
            return LineType.Output;
        case 'P':
            return LineType.Procedure;
        default:
            return LineType.Empty;
        }
    }

    /**
     * Text of the 1-based columns from..to (inclusive), cut to the line, trimmed.
     */
    private static String field(String line, int from, int to) {
        // A line ending before 'from' gives an empty string and 'to' is clipped, so field("ABC",
        // 2, 10) is "BC".
        if (line.length() < from) {
            return "";
        }
        return line.substring(from - 1, Math.min(to, line.length())).trim();
    }

    private static void readFixedForm(AST ast, List<Line> lines, Map<Integer, ILEDocs> docs) {
        // The procedure is open from a P spec with B in columns 24-25 until one with E; longName
        // collects the pieces of a name that end in '...', and longNameStart keeps the line of its
        // first piece.
        Procedure procedure = null;
        Prototype prototype = null;
        String longName = "";
        int longNameStart = 0;

        for (Line line : lines) {
            String data = line.getData();
            LineType type = line.getType();
            int number = line.getNumber();

            // A prototype stays open over comments, blank lines, long-name pieces and D lines with
            // blank columns 24-25 (its parameters); any other line closes it before the switch
            // runs, so an S spec after 'D getName PR' ends it and a following PR starts a new one.
            if (prototype != null && type != LineType.Comment && type != LineType.Empty
                    && (type != LineType.Declaration
                            || (!field(data, 24, 25).isEmpty() && !field(data, 7, 80).endsWith("...")))) {
                prototype = null;
            }

            switch (type) {
            case Header:
                readKeywords(ast, field(data, 7, 80), number);
                break;
            case File:
                ast.addFile(new Token(field(data, 7, 16), number));
                break;
            case Copy:
            case Include:
                // The first word is the directive, upper-cased, and the rest is the member: '/copy
                // QRPGLESRC,PROTOS  x' gives /COPY with QRPGLESRC,PROTOS, while a quoted name
                // keeps the whole rest of the line.
                String[] parts = data.trim().split("\\s+", 2);
                String file = parts.length > 1 ? parts[1].trim() : "";
                if (!file.startsWith("'") && !file.startsWith("\"")) {
                    file = file.split("\\s+")[0];
                }
                ast.addInclude(new Include(parts[0].toUpperCase(Locale.ROOT), file, number));
                break;
            case Calculation:
                if ("BEGSR".equalsIgnoreCase(field(data, 26, 35))) {
                    ast.addSubroutine(new Token(field(data, 12, 25), number));
                }
                break;
            case Declaration:
            case Procedure:
                // A long name ends in "..." and continues on the next line of the same kind
                String nameArea = field(data, 7, 80);
                if (nameArea.endsWith("...")) {
                    if (longName.isEmpty()) {
                        longNameStart = number;
                    }
                    // Pieces are joined without a separator after '...' is dropped:
                    // 'getCustomer...' followed by 'Name' in columns 7-21 gives getCustomerName,
                    // starting at the first piece's line; the break keeps a piece from opening or
                    // closing anything.
                    longName += nameArea.substring(0, nameArea.length() - 3).trim();
                    break;
                }
                String name = longName + field(data, 7, 21);
                int start = longName.isEmpty() ? number : longNameStart;
                longName = "";
                String kind = field(data, 24, 25).toUpperCase(Locale.ROOT);
                if (type == LineType.Declaration) {
                    // The closing check above already ended the prototype for any D line with a
                    // type in columns 24-25, so a line that reaches here with one open is a
                    // parameter and moves its end line.
                    if (prototype != null) {
                        prototype.setEndLine(number);
                    } else if (kind.equals("PR")) {
                        prototype = new Prototype(name, start, docs.get(start));
                        ast.addPrototype(prototype);
                    }
                } else if (kind.equals("B")) {
                    // EXPORT must be a whole word in the keyword columns: 'EXTPROC(X) EXPORT'
                    // matches, while 'EXPORTED' does not.
                    boolean exported = field(data, 44, 80).toUpperCase(Locale.ROOT).matches("(.*\\W)?EXPORT(\\W.*)?");
                    procedure = new Procedure(name, start, exported, docs.get(start));
                    ast.addProcedure(procedure);
                } else if (kind.equals("E") && procedure != null) {
                    procedure.setEndLine(number);
                    procedure = null;
                }
                break;
            default:
                break;
            }
        }
    }

    private static void readKeywords(AST ast, String text, int number) {
        Matcher matcher = KEYWORD.matcher(text);
        while (matcher.find()) {
            ast.addControlKeyword(new Keyword(matcher.group(1), number));
        }
    }

    /**
     * Adds 1 because the free text holds one line per source line and the AST counts lines from 1.
     */
    private static int first(Element element) {
        return element.getFirst().getFirstLine() + 1;
    }

    private static int last(Element element) {
        return element.getEnd().line + 1;
    }

    private static void readFreeForm(AST ast, Module module, List<Line> lines, Map<Integer, ILEDocs> docs) {
        // Each free procedure gets its end line at once, unlike in the fixed pass, and its own
        // subroutines are added with it; module-level subroutines follow separately.
        for (synetia.ui.editor.rpg.ast.Procedure p : module.listProcedures()) {
            Procedure procedure = new Procedure(p.getName(), first(p), p.isExported(), docs.get(first(p)));
            procedure.setEndLine(last(p));
            ast.addProcedure(procedure);
            for (Subroutine subroutine : p.listSubroutines()) {
                ast.addSubroutine(new Token(subroutine.toString(), first(subroutine)));
            }
        }
        for (synetia.ui.editor.rpg.ast.Prototype p : module.listPrototypes()) {
            Prototype prototype = new Prototype(p.getName(), first(p), docs.get(first(p)));
            prototype.setEndLine(last(p));
            ast.addPrototype(prototype);
        }
        for (File file : module.listFiles()) {
            ast.addFile(new Token(file.getName(), first(file)));
        }
        for (Subroutine subroutine : module.listSubroutines()) {
            ast.addSubroutine(new Token(subroutine.toString(), first(subroutine)));
        }
        List<ControlOption> options = module.listControlOptions();
        if (!options.isEmpty()) {
            // A control option does not keep its statement, so all of them get the line of the
            // first ctl-opt statement.
            int ctlOpt = 0;
            // ctlOpt stays 0 when no FreeForm line starts with ctl-opt, and getLineAt(0) returns
            // null for keywords given that line.
            for (Line line : lines) {
                if (line.getType() == LineType.FreeForm
                        && line.getData().trim().toLowerCase(Locale.ROOT).startsWith("ctl-opt")) {
                    ctlOpt = line.getNumber();
                    break;
                }
            }
            for (ControlOption option : options) {
                ast.addControlKeyword(new Keyword(option.getName(), ctlOpt));
            }
        }
    }
}
