package synetia.iledocs.model;

import synetia.ast.rpg.iledocs.ILEDocs;

/**
 * A documented variable or parameter: its name and the documentation text.
 */
public class Variable {

    private final String name;
    private final String description;

    public Variable(String name, String description) {
        this.name = name;
        this.description = description;
    }

    /**
     * The documentation text of a block: brief description and description in one; empty for
     * null.
     */
    public static String describe(ILEDocs docs) {
        if (docs == null) {
            return "";
        }
        // Joined with a space, and trim drops that space when one part is empty. "Max" and "" give
        // "Max".
        return (docs.getBriefDescription() + " " + docs.getDescription()).trim();
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
