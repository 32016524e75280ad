package synetia.iledocs.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import synetia.ast.rpg.iledocs.ILEDocs;

/**
 * The documented parts shared by programs and procedures: title (the brief description),
 * description and the general tags. Texts are empty, never null, when not documented.
 */
public abstract class IledocsModel {

    private String title = "";
    private String description = "";
    private String author = "";
    private String date = "";
    private String deprecated = "";
    private final List<String> infos = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();

    /**
     * Takes over the texts of an ILEDocs block; a null block leaves everything empty.
     */
    public void setDocumentation(ILEDocs docs) {
        // Returning here keeps the empty defaults, so no text becomes null through a missing
        // block.
        if (docs == null) {
            return;
        }
        title = docs.getBriefDescription();
        description = docs.getDescription();
        author = docs.getAuthor();
        date = docs.getDate();
        deprecated = docs.getDeprecatedDescription();
        // The lists are appended to, not replaced, so a second call adds its infos and warnings
        // after the first.
        infos.addAll(Arrays.asList(docs.getInfos()));
        warnings.addAll(Arrays.asList(docs.getWarnings()));
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAuthor() {
        return author;
    }

    public String getDate() {
        return date;
    }

    /**
     * The text of the deprecated tag.
     */
    public String getDeprecated() {
        return deprecated;
    }

    /**
     * This returns the live list, so callers that change it change the model.
     */
    public List<String> getInfos() {
        return infos;
    }

    public List<String> getWarnings() {
        return warnings;
    }
}
