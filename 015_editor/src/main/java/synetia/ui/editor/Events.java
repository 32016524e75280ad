/*
 * Event topic names the editor uses, written as slash-separated OSGi event topics.
 */
package synetia.ui.editor;

public class Events {
	
	public static final String SHOW_SELECTION = "synetia/ui/editor/selection/show";
	public static final String TEMPLATES_PERSISTED = "synetia/ui/editor/template/persisted";
	public static final String INCLUDE_ADDED = "synetia/ui/editor/include/added";

}
