package synetia.ui.editor;

import java.util.Objects;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * A code template: a name, the context it is offered in ("RPG", "CL", "ILEDocs", "Snippets",
 * "Other"), an optional category, a description and the code with ${variable} place holders.
 * Two templates are equal when name, context and category are equal, so an imported template
 * replaces the one it matches.
 */
@SuppressWarnings("deprecation")
public class Template {

	private String name;
	private String context;
	private String category;
	private String description;
	private String code;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * A copy whose description and code have line breaks, tabs and quotes escaped, so the XML
	 * store keeps them exactly (XML readers fold "\r\n" into "\n").
	 */
	public Template escapedCopy() {
		// Name, context and category stay as they are, because equality depends on them. Example:
		// code "a\r\n\tb" is stored as the characters a\r\n\tb.
		return copy(StringEscapeUtils.escapeJava(description), StringEscapeUtils.escapeJava(code));
	}

	/**
	 * Reverts {@link #escapedCopy()}.
	 */
	public Template unescapedCopy() {
		// A backslash in stored text must have been doubled, as escapedCopy does; otherwise it is
		// read as an escape sequence.
		return copy(StringEscapeUtils.unescapeJava(description), StringEscapeUtils.unescapeJava(code));
	}

	private Template copy(String newDescription, String newCode) {
		Template t = new Template();
		t.name = name;
		t.context = context;
		t.category = category;
		t.description = newDescription;
		t.code = newCode;
		return t;
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof also rejects null.
		if (!(obj instanceof Template)) {
			return false;
		}
		Template other = (Template) obj;
		return Objects.equals(name, other.name) && Objects.equals(context, other.context)
				&& Objects.equals(category, other.category);
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals. Editing description or code keeps a template's
		// place in a set or map.
		return Objects.hash(name, context, category);
	}

	@Override
	public String toString() {
		return name;
	}
}
