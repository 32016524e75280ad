package synetia.iledocs.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import synetia.ast.rpg.iledocs.ILEDocs;

/**
 * ILEDocs of one source member: the program block (the first block that documents no declared
 * element) and the documentation of its procedures, constants and variables.
 */
public class Program extends IledocsModel {

    private String project = "";
    private final List<Procedure> procedures = new ArrayList<>();
    private final List<Constant> constants = new ArrayList<>();
    private final List<Variable> variables = new ArrayList<>();

    @Override
    public void setDocumentation(ILEDocs docs) {
        super.setDocumentation(docs);
        // Only the first project tag counts. Without one, the earlier project value stays.
        if (docs != null && docs.getTagValues("project").length > 0) {
            project = docs.getTagValues("project")[0];
        }
    }

    /**
     * Takes the first of the blocks (keyed by the line they document) that does not document one
     * of the given element lines.
     */
    public void setDocumentation(Map<Integer, ILEDocs> blocks, Collection<Integer> elementLines) {
        // The block chosen depends on the iteration order of the given map.
        for (Map.Entry<Integer, ILEDocs> block : blocks.entrySet()) {
            // If every block documents an element, nothing is set and all texts stay empty.
            if (!elementLines.contains(block.getKey())) {
                setDocumentation(block.getValue());
                return;
            }
        }
    }

    public String getProject() {
        return project;
    }

    public void addProcedure(Procedure procedure) {
        procedures.add(procedure);
    }

    public List<Procedure> getProcedures() {
        return procedures;
    }

    public void addConstant(Constant constant) {
        constants.add(constant);
    }

    public List<Constant> getConstants() {
        return constants;
    }

    public void addVariable(Variable variable) {
        variables.add(variable);
    }

    public List<Variable> getVariables() {
        return variables;
    }
}
