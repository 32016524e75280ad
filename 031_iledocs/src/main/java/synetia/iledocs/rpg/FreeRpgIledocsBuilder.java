package synetia.iledocs.rpg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import synetia.ast.rpg.iledocs.ILEDocs;
import synetia.iledocs.model.Constant;
import synetia.iledocs.model.Procedure;
import synetia.iledocs.model.Program;
import synetia.iledocs.model.Variable;
import synetia.ui.editor.rpg.ast.AbstractVariable;
import synetia.ui.editor.rpg.ast.Ast;
import synetia.ui.editor.rpg.ast.Element;
import synetia.ui.editor.rpg.ast.Module;
import synetia.ui.editor.rpg.ast.Parameter;
import synetia.ui.editor.rpg.ast.Parser;

/**
 * Builds the ILEDocs of a fully free RPG source from the elements the free-form {@link Parser}
 * finds: procedures and prototypes (with their parameter names), constants and variables, also
 * those local to a procedure.
 */
public class FreeRpgIledocsBuilder {

    /**
     * Both fields hold state for one build and are overwritten by build, so an instance handles
     * one build at a time.
     */
    private Map<Integer, ILEDocs> blocks;
    private final List<Integer> elementLines = new ArrayList<>();

    /**
     * @param connection the connection the source comes from; the source text holds all that is
     *            read
     */
    public Program build(Object connection, String content) throws Exception {
        // The -1 limit keeps trailing empty lines, so line numbers stay aligned with the source.
        blocks = ILEDocs.parseBlocks(Arrays.asList(content.split("\r?\n", -1)));
        elementLines.clear();
        Module module = (Module) new Parser().parse(content);
        Program program = new Program();

        // Procedures come first; a prototype of the same name replaces one only when it is the
        // documented one of the two.
        Map<String, Procedure> procedures = new LinkedHashMap<>();
        Set<String> documented = new HashSet<>();
        for (synetia.ui.editor.rpg.ast.Procedure p : module.listProcedures()) {
            // Procedures go in before prototypes, so when neither or both are documented the
            // procedure is kept. Local constants and variables go into the same program lists.
            put(procedures, documented, procedure(p, p.getName(), p.getProcedureInterface().getParameters()), p);
            addDeclarations(program, p);
        }
        for (synetia.ui.editor.rpg.ast.Prototype p : module.listPrototypes()) {
            put(procedures, documented, procedure(p, p.getName(), p.getParameters()), p);
        }
        for (Procedure procedure : procedures.values()) {
            program.addProcedure(procedure);
        }
        // Module-level declarations come after all procedure-local ones in the lists.
        addDeclarations(program, module);

        // elementLines now holds every procedure, prototype, constant and variable line, whether
        // or not it has a block.
        program.setDocumentation(blocks, elementLines);
        return program;
    }

    private void put(Map<String, Procedure> procedures, Set<String> documented, Procedure procedure, Element element) {
        // Names are compared case-insensitively. Locale.ROOT keeps the upper-casing independent of
        // the default locale.
        String key = procedure.getName().toUpperCase(Locale.ROOT);
        // This only looks the block up. docs() has already recorded the line.
        boolean hasDocs = blocks.containsKey(element.getFirst().getFirstLine() + 1);
        // Only the first documented one replaces. An undocumented procedure gives way to a
        // documented prototype, but a documented procedure stays when a documented prototype
        // follows.
        if (!procedures.containsKey(key) || (hasDocs && !documented.contains(key))) {
            procedures.put(key, procedure);
        }
        if (hasDocs) {
            documented.add(key);
        }
    }

    private ILEDocs docs(Element element) {
        // Moved one line on to the numbering of the block keys. The line is recorded even when no
        // block is found.
        int line = element.getFirst().getFirstLine() + 1;
        elementLines.add(line);
        return blocks.get(line);
    }

    private Procedure procedure(Element element, String name, List<Parameter> parameters) {
        List<String> names = new ArrayList<>();
        for (Parameter parameter : parameters) {
            // Each parameter is assumed to be an AbstractVariable.
            names.add(((AbstractVariable) parameter).getName());
        }
        Procedure procedure = new Procedure(name);
        procedure.setDocumentation(docs(element), names);
        return procedure;
    }

    private void addDeclarations(Program program, Ast ast) {
        for (synetia.ui.editor.rpg.ast.Constant c : ast.listConstants()) {
            program.addConstant(new Constant(c.getName(), Variable.describe(docs(c))));
        }
        for (AbstractVariable v : ast.listVariables()) {
            program.addVariable(new Variable(v.getName(), Variable.describe(docs(v))));
        }
    }
}
