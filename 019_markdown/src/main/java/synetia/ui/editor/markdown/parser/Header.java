/*
 * Node in a tree of document headings, linking up to its parent and down to subHeaders while
 * holding a level, a line and the heading text.
 */
package synetia.ui.editor.markdown.parser;

import java.util.LinkedList;
import java.util.List;

public class Header {

	public Header parent;
	public int level;
	public int line;
	public String value;
	/**
	 * Starts empty so children can be appended without a null check.
	 */
	public List<Header> subHeaders = new LinkedList<>();

	public Header() {
	}

	public Header(Header parent, int level, int line, String value) {
		this.parent = parent;
		this.level = level;
		this.line = line;
		this.value = value;
	}

	// for display
	@Override
	public String toString() {
		return value;
	}
}
