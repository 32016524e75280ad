/*
 * Names the partition types the partition scanner produces: the default type and the single-line
 * comment type.
 */
package synetia.ui.editor.dds.text;

import org.eclipse.jface.text.IDocument;

public class PartitionTypes {
    public static final String SINLGE_LINE_COMMENT = "singleComment_partition";
    /** Partition types */
    public static final String[] PARTITION_TYPES = new String[] { IDocument.DEFAULT_CONTENT_TYPE,
            SINLGE_LINE_COMMENT, };
}
