/*
 * Lists the default content type as the single partition type.
 */
package synetia.ui.editor.markdown.text;

import org.eclipse.jface.text.IDocument;

public class MarkdownPartitionTypes {
	public static final String[] PARTITION_TYPES = {
		IDocument.DEFAULT_CONTENT_TYPE,
	};
}
