/*
 * Describes a declared file: its name, how it is externally described (library and file parsed
 * from one quoted text), prefix and record-format rules, and flags such as qualified, static and
 * template. setFilename also sets the Element name and fills the external file name only when none
 * is set yet. setExternalDescription and setFilename can therefore come in either order without
 * losing an explicit description. Equality and hashing use only the file name, likefile, prefix,
 * prefix count and type, not statements or other settings.
 */
package synetia.ui.editor.rpg.ast;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class File extends Element {

    public static enum Type {
        Disk, Printer, Workstation;
    }

    private String filename;
    private String externalDescription;
    private String externalDescriptionFile;
    /**
     * Default library until setExternalDescription names one.
     */
    private String externalDescriptionLibrary = "*LIBL";
    private boolean alias = false;
    private String likefile;
    private String prefix;
    private int prefixNumberReplacedCharacters = 0;
    /**
     * Stays null until setType is called.
     */
    private Type type;
    /**
     * Defaults to true; setExternalDescription does not change this flag.
     */
    private boolean externallyDescribed = true;
    /**
     * Both record-format lists keep insertion order and duplicates; their getters return the lists
     * themselves.
     */
    private List<String> ignoredRecordFormats = new LinkedList<>();
    private List<String> includedRecordFormats = new LinkedList<>();
    private boolean qualified = false;
    private String renamedRecordFormatExternal;
    private String renamedRecordFormatInternal;
    private boolean staticFile = false;
    private boolean template = false;

    public File(Statement statement) {
        super(statement);
    }

    @Deprecated
    public String getFilename() {
        return filename;
    }

    /**
     * Sets externalDescriptionFile only while it is null, e.g. setExternalDescription("'LIB/F1'")
     * then setFilename("F2") keeps F1 as the external file.
     */
    public void setFilename(String filename) {
        this.filename = filename;
        this.setName(filename);
        if (externalDescriptionFile == null) {
            externalDescriptionFile = filename;
        }
    }

    public boolean useAlias() {
        return alias;
    }

    public void setUseAlias(boolean alias) {
        this.alias = alias;
    }

    public String getLikefile() {
        return likefile;
    }

    public void setLikefile(String likefile) {
        this.likefile = likefile;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Boxes the int field, so the result is never null.
     */
    public Integer getPrefixNumberReplacedCharacters() {
        return prefixNumberReplacedCharacters;
    }

    /**
     * Passing null throws while unboxing into the int field.
     */
    public void setPrefixNumberReplacedCharacters(Integer prefixNumberReplacedCharacters) {
        this.prefixNumberReplacedCharacters = prefixNumberReplacedCharacters;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public boolean isExternallyDescribed() {
        return externallyDescribed;
    }

    public void setExternallyDescribed(boolean externallyDescribed) {
        this.externallyDescribed = externallyDescribed;
    }

    public List<String> getIgnoredRecordFormats() {
        return ignoredRecordFormats;
    }

    public void addIgnoredRecordFormat(String recordFormat) {
        ignoredRecordFormats.add(recordFormat);
    }

    public List<String> getIncludedRecordFormats() {
        return includedRecordFormats;
    }

    public void addIncludedRecordFormat(String recordFormat) {
        includedRecordFormats.add(recordFormat);
    }

    public boolean isQualified() {
        return qualified;
    }

    public void setQualified(boolean qualified) {
        this.qualified = qualified;
    }

    public String getRenamedRecordFormatExternal() {
        return renamedRecordFormatExternal;
    }

    public void setRenamedRecordFormatExternal(String renamedRecordFormatExternal) {
        this.renamedRecordFormatExternal = renamedRecordFormatExternal;
    }

    public String getRenamedRecordFormatInternal() {
        return renamedRecordFormatInternal;
    }

    public void setRenamedRecordFormatInternal(String renamedRecordFormatInternal) {
        this.renamedRecordFormatInternal = renamedRecordFormatInternal;
    }

    public boolean isStaticFile() {
        return staticFile;
    }

    public void setStaticFile(boolean staticFile) {
        this.staticFile = staticFile;
    }

    public boolean isTemplate() {
        return template;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }

    /**
     * Returns null before setFilename has run.
     */
    @Override
    public String toString() {
        return filename;
    }

    /**
     * Holds the explicit value, the filename default, or the part after the slash from
     * setExternalDescription.
     */
    public String getExternalDescriptionFile() {
        return externalDescriptionFile;
    }

    public void setExternalDescriptionFile(String externalDescriptionFile) {
        this.externalDescriptionFile = externalDescriptionFile;
    }

    public String getExternalDescriptionLibrary() {
        return externalDescriptionLibrary;
    }

    public void setExternalDescriptionLibrary(String externalDescriptionLibrary) {
        this.externalDescriptionLibrary = externalDescriptionLibrary;
    }

    public String getExternalDescription() {
        return externalDescription;
    }

    /**
     * Keeps the raw text, quotes included, and overwrites both the library and the file derived
     * from it, including a file filled earlier by setFilename.
     */
    public void setExternalDescription(String externalDescription) {
        this.externalDescription = externalDescription;
        // Strips single quotes at both ends, then splits on "/": "'LIB1/CUST'" gives library LIB1
        // and file CUST, and "'CUST'" gives "*LIBL" and CUST. Text after a second slash is
        // dropped. A null value throws at contains, and "LIB1/" splits into one part, so parts[1]
        // throws.
        String s = StringUtils.strip(externalDescription, "'");
        if (s.contains("/")) {
            String[] parts = s.split("/");
            externalDescriptionLibrary = parts[0];
            externalDescriptionFile = parts[1];
        } else {
            externalDescriptionLibrary = "*LIBL";
            externalDescriptionFile = s;
        }
    }

    /**
     * Built from the same five fields that equals compares, so equal Files hash alike; this
     * replaces Element's name-and-statements hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((filename == null) ? 0 : filename.hashCode());
        result = prime * result + ((likefile == null) ? 0 : likefile.hashCode());
        result = prime * result + ((prefix == null) ? 0 : prefix.hashCode());
        result = prime * result + prefixNumberReplacedCharacters;
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    /**
     * The filename compares with case, unlike the case-insensitive symbol map in Ast, so "CUSTF"
     * and "custf" are different Files that share one symbol entry.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        File other = (File) obj;
        if (filename == null) {
            if (other.filename != null) {
                return false;
            }
        } else if (!filename.equals(other.filename)) {
            return false;
        }
        if (likefile == null) {
            if (other.likefile != null) {
                return false;
            }
        } else if (!likefile.equals(other.likefile)) {
            return false;
        }
        if (prefix == null) {
            if (other.prefix != null) {
                return false;
            }
        } else if (!prefix.equals(other.prefix)) {
            return false;
        }
        if (prefixNumberReplacedCharacters != other.prefixNumberReplacedCharacters) {
            return false;
        }
        if (type != other.type) {
            return false;
        }
        return true;
    }
}
