/*
 * A variable that groups subfields and records flags for qualified, template and external forms,
 * plus the name of a record it is like.
 */
package synetia.ui.editor.rpg.ast;

import java.util.ArrayList;
import java.util.List;

public class DataStructure extends AbstractVariable {

    /**
     * Subfields are untyped Objects kept in insertion order; getSubfields returns this list
     * itself, so callers can change it.
     */
    private List<Object> subfields = new ArrayList<>();
    private boolean qualified = false;
    private boolean template = false;
    private boolean external = false;
    private String likeRecord;

    public DataStructure(Statement statement) {
        super(statement);
    }

    public void addSubfield(Object subfield) {
        subfields.add(subfield);
    }

    public List<Object> getSubfields() {
        return subfields;
    }


    public boolean isQualified() {
        return qualified;
    }

    public void setQualified(boolean qualified) {
        this.qualified = qualified;
    }

    public boolean isTemplate() {
        return template;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }

    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    public String getLikeRecord() {
        return likeRecord;
    }

    public void setLikeRecord(String likeRecord) {
        this.likeRecord = likeRecord;
    }

    /**
     * Shows the name set on Element, which is null until setName has run.
     */
    @Override
    public String toString() {
        return this.getName();
    }

}
