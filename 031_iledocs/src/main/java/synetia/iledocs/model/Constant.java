package synetia.iledocs.model;

/**
 * A documented named constant: its name and the documentation text.
 */
public class Constant {

    private final String name;
    private final String description;

    /**
     * Neither value is checked. The builders pass an empty description, not null, for an
     * undocumented constant.
     */
    public Constant(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
