/*
 * Mutable node of the search result tree, typed by the NodeType constants; its label is the name,
 * plus " : description" when the description is not blank.
 */
package synetia.ui.search;

import org.apache.commons.lang3.StringUtils;

public class SearchResultNode {
	public static enum NodeType {
		library, 
		dir,
		file,
		streamFile,
		member
	}

	public NodeType type;
	public String name;
	public String description;
	public String ifsPath;
	
	@Override
	public String toString() {
		if (StringUtils.isBlank(description)) {
			return name;
		}
		else {
			return name + " : " + description;
		}
	}
}
