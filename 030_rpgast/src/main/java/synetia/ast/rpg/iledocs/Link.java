package synetia.ast.rpg.iledocs;

/**
 * A link tag of an ILEDocs block: {@code @link url description}.
 */
public class Link {

    /**
     * Neither field is null when built by getLinks.
     */
    private final String url;
    private final String description;

    public Link(String url, String description) {
        this.url = url;
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Empty, never null, when the tag names only the url.
     */
    public String getDescription() {
        return description;
    }
}
