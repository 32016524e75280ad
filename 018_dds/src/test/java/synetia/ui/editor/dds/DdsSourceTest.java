package synetia.ui.editor.dds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import synetia.ui.editor.dds.ast.Parser;
import synetia.ui.editor.dds.text.CommentLineScanner;
import synetia.ui.editor.dds.text.DefaultScanner;
import synetia.ui.editor.dds.text.PartitionScanner;
import synetia.ui.editor.dds.text.PartitionTypes;
import synetia.ui.themes.Colors;
import synetia.ui.themes.Colors.ColorDefinition;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

/** DDS: record formats for the outline, comment partitions by column 7, TODO and string colouring. Needs a display. */
class DdsSourceTest {

	private static final String SOURCE = String.join("\n",
			"     A*  customer file TODO split",
			"     A          R CUSTR",
			"     A            NAME          30A         COLHDG('Name')",
			"     A*         R OLDFMT",
			"     A          R ORDERFORMAT1", "");

	@Test
	void recordFormatsSkipComments() {
		assertEquals("CUSTR@2, ORDERFORMA@5", new Parser().parse(SOURCE).listRecordFormats().stream()
				.map(r -> r.name + "@" + r.line).collect(Collectors.joining(", ")));
	}

	@Test
	void coloursCommentsAndStrings() throws Exception {
		Display.getDefault();
		Document document = new Document(SOURCE);
		FastPartitioner partitioner = new FastPartitioner(new PartitionScanner(), PartitionTypes.PARTITION_TYPES);
		partitioner.connect(document);
		document.setDocumentPartitioner(partitioner);
		// Offset 8 lies just after the asterisk in column 7 of the first line, inside the comment
		// partition.
		assertEquals(PartitionTypes.SINLGE_LINE_COMMENT, document.getContentType(8));
		assertEquals(Document.DEFAULT_CONTENT_TYPE, document.getContentType(SOURCE.indexOf("R CUSTR")));

		int comment = SOURCE.indexOf("TODO");
		TextAttribute todo = tokenAt(new CommentLineScanner(), document, comment);
		assertEquals(Colors.instance().get(ColorDefinition.Comment), todo.getForeground());
		assertEquals(SWT.BOLD, todo.getStyle());
		TextAttribute string = tokenAt(new DefaultScanner(), document, SOURCE.indexOf("'Name'"));
		assertEquals(Colors.instance().get(ColorDefinition.String), string.getForeground());
	}

	/**
	 * Limits the scanner to the line holding offset and reads tokens until one starts at or after
	 * it; the assertion makes a token that merely spans offset fail instead of returning a
	 * neighbour's attribute.
	 */
	private static TextAttribute tokenAt(RuleBasedScanner scanner, Document document, int offset) throws Exception {
		int line = document.getLineOfOffset(offset);
		scanner.setRange(document, document.getLineOffset(line), document.getLineLength(line));
		IToken token = scanner.nextToken();
		while (!token.isEOF() && scanner.getTokenOffset() < offset) {
			token = scanner.nextToken();
		}
		assertEquals(offset, scanner.getTokenOffset());
		return (TextAttribute) token.getData();
	}
}
