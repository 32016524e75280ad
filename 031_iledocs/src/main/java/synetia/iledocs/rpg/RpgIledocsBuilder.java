package synetia.iledocs.rpg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import synetia.ast.rpg.AST;
import synetia.ast.rpg.ASTBuilder;
import synetia.ast.rpg.PositionalAbstractProgramFragment;
import synetia.ast.rpg.iledocs.ILEDocs;
import synetia.iledocs.model.Procedure;
import synetia.iledocs.model.Program;

/**
 * Builds the ILEDocs of an RPG IV source that is not fully free, from the procedures and
 * prototypes of its {@link AST}, one entry per name.
 */
public class RpgIledocsBuilder {

    /**
     * @param connection the connection the source comes from; the source text holds all that is
     *            read
     */
    public Program build(Object connection, String content) throws Exception {
        AST ast = ASTBuilder.buildAST(content);
        Program program = new Program();
        List<Integer> elementLines = new ArrayList<>();

        // Procedures come first; a prototype of the same name replaces one only when it is the
        // documented one of the two.
        Map<String, PositionalAbstractProgramFragment> byName = new LinkedHashMap<>();
        // Procedures are listed before prototypes, so a procedure is kept when both or neither are
        // documented.
        List<PositionalAbstractProgramFragment> fragments = new ArrayList<>(Arrays.asList(ast.getProcedures()));
        fragments.addAll(Arrays.asList(ast.getPrototypes()));
        for (PositionalAbstractProgramFragment fragment : fragments) {
            // Dropped duplicates are recorded too, so their block cannot become the program block.
            elementLines.add(fragment.getStartLine());
            String key = fragment.getName().toUpperCase(Locale.ROOT);
            PositionalAbstractProgramFragment known = byName.get(key);
            if (known == null || (!known.isDocumented() && fragment.isDocumented())) {
                // Putting an existing key keeps its place, so the entry stays where the first
                // fragment of that name was.
                byName.put(key, fragment);
            }
        }
        for (PositionalAbstractProgramFragment fragment : byName.values()) {
            Procedure procedure = new Procedure(fragment.getName());
            // No names are passed, so every documented parameter gets a null name.
            procedure.setDocumentation(fragment.getDocumentation(), Collections.<String>emptyList());
            program.addProcedure(procedure);
        }

        // These blocks only choose the program block. Fragment start lines must share their
        // numbering.
        Map<Integer, ILEDocs> blocks = ILEDocs.parseBlocks(Arrays.asList(content.split("\r?\n", -1)));
        program.setDocumentation(blocks, elementLines);
        return program;
    }
}
