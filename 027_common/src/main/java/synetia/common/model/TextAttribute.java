/*
 * A plain bean: every field starts null and is filled through its setter, and the value stays a
 * string whatever the type says.
 */
package synetia.common.model;

/**
 * A configurable text attribute (e.g. the editor font); the value is kept as text.
 */
public class TextAttribute {

	/**
	 * font is the only constant, so every typed attribute is a font setting whose value is kept as
	 * text.
	 */
	public enum Type {
		font
	}

	private String id;
	private String name;
	private String category;
	private String description;
	private String value;
	private Type type;

	public String getId() {
		return id;
	}

	public void setId(String pId) {
		this.id = pId;
	}

	public String getName() {
		return name;
	}

	public void setName(String pName) {
		this.name = pName;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String pCategory) {
		this.category = pCategory;
	}

	public void setDescription(String pDescription) {
		this.description = pDescription;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String pValue) {
		this.value = pValue;
	}

	public void setType(Type pType) {
		this.type = pType;
	}
}
