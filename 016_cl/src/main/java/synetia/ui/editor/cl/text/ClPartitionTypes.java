/*
 * Names the partition content types the partition scanner emits, and collects them with
 * IDocument's default type in PARTITION_TYPES.
 */
package synetia.ui.editor.cl.text;

import org.eclipse.jface.text.IDocument;

public class ClPartitionTypes {
	
	public static final String SINLGE_LINE_COMMENT = "singleComment_partition";
	public static final String ILEDOCS_COMMENT = "iledocs_partition";
	
	public static final String[] PARTITION_TYPES= new String[] {
		IDocument.DEFAULT_CONTENT_TYPE,
		SINLGE_LINE_COMMENT,
		ILEDOCS_COMMENT
	};
}
