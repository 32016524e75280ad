package synetia.iledocs.model;

/**
 * An escape message a procedure or program may send, from a throws tag such as
 * {@code @throws CPF9898 Customer not found}.
 */
public class EscapeMessage {

    private final String id;
    private final String description;

    /**
     * The id comes upper-cased from the throws tag. The description is empty when the tag holds
     * only the id.
     */
    public EscapeMessage(String id, String description) {
        this.id = id;
        this.description = description;
    }

    /**
     * The message id, or empty when the tag does not start with one.
     */
    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }
}
