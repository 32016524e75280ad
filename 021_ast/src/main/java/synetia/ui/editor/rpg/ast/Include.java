/*
 * An include directive naming a member or path, with a qualified path that can be set later.
 */
package synetia.ui.editor.rpg.ast;

import org.apache.commons.lang3.StringUtils;

public class Include extends Element {

    private final String file;
    private String qualifiedPath;

    public Include(Statement statement, String file) {
        super(statement);
        this.file = file;
    }

    public String getFile() {
        return file;
    }

    public String getFileUnquoted() {
        // strip takes a set of characters, not a regex
        return StringUtils.strip(file, "'\"; \t\r\n");
    }

    public String getQualifiedPath() {
        return qualifiedPath;
    }

    public void setQualifiedPath(String qualifiedPath) {
        this.qualifiedPath = qualifiedPath;
    }

    /**
     * With a comma, returns the text after the first comma, "SRC,MEMBER" giving "MEMBER", unless
     * the comma ends the text, which is then returned whole. Otherwise returns the last slash part
     * without single quotes, "'/inc/x.rpgle'" giving "x.rpgle".
     */
    @Override
    public String toString() {
        if (file.contains(",")) {
            if (file.endsWith(",")) {
                return file;
            } else {
                return file.substring(file.indexOf(",") + 1);
            }
        } else {
            String[] parts = file.split("/");
            return StringUtils.strip(parts[parts.length - 1], "'");
        }
    }

}
