/*
 * Holds a list of Header nodes, empty until filled.
 */
package synetia.ui.editor.markdown.parser;

import java.util.LinkedList;
import java.util.List;

public class HeaderHierarchy {

	public List<Header> headers = new LinkedList<>();
}
