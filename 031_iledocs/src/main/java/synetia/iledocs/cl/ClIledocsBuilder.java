package synetia.iledocs.cl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import synetia.ast.rpg.iledocs.ILEDocs;
import synetia.iledocs.model.Program;
import synetia.iledocs.model.Variable;
import synetia.ui.editor.cl.ast.AbstractToken;
import synetia.ui.editor.cl.ast.Ast;
import synetia.ui.editor.cl.ast.Parser;

/**
 * Builds the ILEDocs of a CL source: the program block and the variables declared with DCL, each
 * documented by the block right before its declaration.
 */
public class ClIledocsBuilder {

    /**
     * @param connection the connection the source comes from; the source text holds all that is
     *            read
     */
    public Program build(Object connection, String content) throws Exception {
        // The -1 limit keeps trailing empty lines, so the line count matches the source. The
        // pattern splits both LF and CRLF text.
        Map<Integer, ILEDocs> blocks = ILEDocs.parseBlocks(Arrays.asList(content.split("\r?\n", -1)));
        Ast ast = new Parser().parse(content);
        Program program = new Program();
        List<Integer> elementLines = new ArrayList<>();

        for (synetia.ui.editor.cl.ast.Variable v : ast.listVariables()) {
            int line = 0;
            for (AbstractToken token : v.getStatement().list()) {
                if ("DCL".equalsIgnoreCase(token.value)) {
                    // Moved one line on, to the numbering used by the block keys, so the block
                    // right before the DCL is found.
                    line = token.line + 1;
                    break;
                }
            }
            elementLines.add(line);
            program.addVariable(new Variable(v.toString(), Variable.describe(blocks.get(line))));
        }

        // Every DCL line is passed so that a variable's block is never taken as the program block.
        program.setDocumentation(blocks, elementLines);
        return program;
    }
}
