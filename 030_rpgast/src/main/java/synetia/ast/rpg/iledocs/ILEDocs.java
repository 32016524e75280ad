package synetia.ast.rpg.iledocs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One ILEDocs block: a documentation comment written right before the element it documents.
 * <p>
 * Two block forms are read (leading blanks are ignored): the slash-star form of fixed-form RPG
 * and CL, and the triple-slash form of free-form RPG, which has no slash-star comments:
 * <pre>
 *  /**                          ///
 *   * Brief description         // Brief description
 *   * Longer description        // Longer description
 *   * &#64;param first parameter    // &#64;param first parameter
 *   *&#47;                          ///
 * </pre>
 * The first text line is the brief description, the other lines before the first tag the
 * description. A tag runs from its {@code @name} to the next tag; lines in between continue it.
 * Tags read: param, return, author, date, task, info, warning, deprecated, link, throws, project,
 * rev and any other name through {@link #getTagValues(String)}.
 */
public class ILEDocs {

    /**
     * Empty, not null, when the block has no text line.
     */
    private String briefDescription = "";
    private final StringBuilder description = new StringBuilder();
    /**
     * Tag name (lower case) and text, in source order.
     */
    private final List<String[]> tags = new ArrayList<>();

    /**
     * Builds a block from its text lines, comment markers already removed.
     */
    public static ILEDocs parse(List<String> textLines) {
        ILEDocs docs = new ILEDocs();
        String[] current = null;
        for (String raw : textLines) {
            String line = raw.trim();
            // A lone "@" is read as text. The tag name runs to the first blank, so "@param
            // customer id" gives ("param", "customer id").
            if (line.startsWith("@") && line.length() > 1) {
                int end = 1;
                while (end < line.length() && !Character.isWhitespace(line.charAt(end))) {
                    end++;
                }
                current = new String[] { line.substring(1, end).toLowerCase(Locale.ROOT), line.substring(end).trim() };
                docs.tags.add(current);
            } else if (line.isEmpty()) {
                // Blank lines are dropped; they neither end a tag nor split the description.
                continue;
            } else if (current != null) {
                // Continuation lines are joined with one space: "name, blank" and "when not found"
                // become "name, blank when not found".
                current[1] = current[1].isEmpty() ? line : current[1] + " " + line;
            } else if (docs.briefDescription.isEmpty()) {
                docs.briefDescription = line;
            } else {
                if (docs.description.length() > 0) {
                    docs.description.append(' ');
                }
                docs.description.append(line);
            }
        }
        return docs;
    }

    /**
     * Finds every ILEDocs block in a source. The key is the 1-based number of the first non-blank
     * line after the block, that is the line of the element it documents; blocks come in source
     * order. A block not closed by the end of the source is dropped.
     */
    public static Map<Integer, ILEDocs> parseBlocks(List<String> sourceLines) {
        // Keeps source order. A later block keyed to the same line replaces the earlier one.
        Map<Integer, ILEDocs> blocks = new LinkedHashMap<>();
        List<String> text = null;
        boolean slashForm = false;
        for (int i = 0; i < sourceLines.size(); i++) {
            String line = sourceLines.get(i).trim();
            boolean closed = false;
            int next = i + 1;
            if (text == null) {
                if (line.startsWith("/**") && !line.startsWith("/***")) {
                    text = new ArrayList<>();
                    slashForm = false;
                    String rest = line.substring(3);
                    int end = rest.indexOf("*/");
                    if (end >= 0) {
                        text.add(rest.substring(0, end));
                        closed = true;
                    } else {
                        text.add(rest);
                    }
                } else if (line.equals("///")) {
                    text = new ArrayList<>();
                    slashForm = true;
                }
            } else if (slashForm) {
                // A "///" line closes the block and the search starts after it. Any line without
                // "//" also closes it and is itself the first candidate.
                if (line.startsWith("///") || !line.startsWith("//")) {
                    closed = true;
                    if (!line.startsWith("///")) {
                        next = i;
                    }
                } else {
                    text.add(line.substring(2));
                }
            } else {
                int end = line.indexOf("*/");
                if (end >= 0) {
                    line = line.substring(0, end);
                    closed = true;
                }
                // The leading '*' of a middle line is dropped, so " * @param customer id" still
                // yields a tag after trimming.
                text.add(line.startsWith("*") ? line.substring(1) : line);
            }
            if (closed) {
                while (next < sourceLines.size() && sourceLines.get(next).trim().isEmpty()) {
                    next++;
                }
                blocks.put(next + 1, parse(text));
                text = null;
            }
        }
        return blocks;
    }

    /**
     * Texts of all tags of that name (without the @), in source order.
     */
    public String[] getTagValues(String tag) {
        List<String> values = new ArrayList<>();
        for (String[] t : tags) {
            // Names are stored in lower case; the lookup ignores case anyway.
            if (t[0].equalsIgnoreCase(tag)) {
                values.add(t[1]);
            }
        }
        return values.toArray(new String[values.size()]);
    }

    /**
     * Gives "" for a missing tag, so the single-value getters never return null.
     */
    private String first(String tag) {
        String[] values = getTagValues(tag);
        return values.length == 0 ? "" : values[0];
    }

    public String getBriefDescription() {
        return briefDescription;
    }

    public String getDescription() {
        return description.toString();
    }

    public boolean isDeprecated() {
        // True even for an "@deprecated" tag with no text.
        return getTagValues("deprecated").length > 0;
    }

    public String getDeprecatedDescription() {
        return first("deprecated");
    }

    public String[] getParameterDescriptions() {
        return getTagValues("param");
    }

    public String getReturnValueDescription() {
        return first("return");
    }

    public String getAuthor() {
        return first("author");
    }

    public String getDate() {
        return first("date");
    }

    public String getTask() {
        return first("task");
    }

    public String[] getInfos() {
        return getTagValues("info");
    }

    public String[] getWarnings() {
        return getTagValues("warning");
    }

    /**
     * The first word of a link tag is the url, the rest its description.
     */
    public Link[] getLinks() {
        String[] values = getTagValues("link");
        Link[] links = new Link[values.length];
        for (int i = 0; i < values.length; i++) {
            // A value "a b c" gives url "a" and description "b c".
            String[] parts = values[i].split("\\s+", 2);
            links[i] = new Link(parts[0], parts.length > 1 ? parts[1] : "");
        }
        return links;
    }
}
