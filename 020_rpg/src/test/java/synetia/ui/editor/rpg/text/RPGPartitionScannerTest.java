package synetia.ui.editor.rpg.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.junit.jupiter.api.Test;

class RPGPartitionScannerTest {

	private static final String DEFAULT = IDocument.DEFAULT_CONTENT_TYPE;

	private static Document partitioned(String source) {
		Document document = new Document(source);
		// The partitioner is connected before it is installed, so connect has scanned the whole
		// text once before any query.
		FastPartitioner partitioner = new FastPartitioner(new RPGPartitionScanner(), RPGPartitionScanner.PARTITION_TYPES);
		partitioner.connect(document);
		document.setDocumentPartitioner(partitioner);
		return document;
	}

	/** content type at the first occurrence of the marker text */
	private static String typeAt(Document document, String marker) throws Exception {
		// A marker is looked up at its first occurrence. For example, "C       " matches the EVAL
		// line because no earlier line has a C followed by seven blanks.
		int offset = document.get().indexOf(marker);
		if (offset < 0) {
			throw new IllegalArgumentException(marker);
		}
		return document.getContentType(offset);
	}

	private static final String FIXED = String.join("\n",
			"     H DFTACTGRP(*NO)",
			"      * a comment line",
			"     D count           S             10I 0",
			"      /COPY QRPGLESRC,PROTOS",
			"      /FREE",
			"         count = 1; // trailing note",
			"         msg = 'a // b';",
			"      /END-FREE",
			"     C                   EVAL      count = 2",
			"       dsply count;",
			"      /**",
			"       * Brief",
			"       */",
			"     P getName         B");

	@Test
	void fixedFormLinesByColumns() throws Exception {
		Document document = partitioned(FIXED);
		assertEquals(DEFAULT, typeAt(document, "H DFTACTGRP"));
		assertEquals(RPGPartitionScanner.SINGLE_LINE_COMMENT, typeAt(document, "a comment line"));
		assertEquals(DEFAULT, typeAt(document, "D count"));
		assertEquals(DEFAULT, typeAt(document, "/COPY"));
		assertEquals(RPGPartitionScanner.FREE, typeAt(document, "count = 1"));
		assertEquals(RPGPartitionScanner.SINGLE_LINE_COMMENT, typeAt(document, "// trailing"));
		// "//" inside a string is no comment
		assertEquals(RPGPartitionScanner.FREE, typeAt(document, "b';"));
		assertEquals(DEFAULT, typeAt(document, "C       "));
		// columns 6 and 7 blank: free form outside /FREE
		assertEquals(RPGPartitionScanner.FREE, typeAt(document, "dsply"));
		// The block start, its middle line and its end are all ILEDocs, so the partition spans
		// three lines.
		assertEquals(RPGPartitionScanner.ILEDOCS, typeAt(document, "/**"));
		assertEquals(RPGPartitionScanner.ILEDOCS, typeAt(document, "Brief"));
		assertEquals(RPGPartitionScanner.ILEDOCS, typeAt(document, "*/"));
		assertEquals(DEFAULT, typeAt(document, "P getName"));
	}

	/** after edits every character has the type a fresh scan of the same text gives */
	private static void assertSameAsFreshScan(Document document) throws Exception {
		Document fresh = partitioned(document.get());
		// Only content types are compared, not partition boundaries, so adjacent partitions of one
		// type that a fresh scan would merge still pass.
		for (int offset = 0; offset < document.getLength(); offset++) {
			assertEquals(fresh.getContentType(offset), document.getContentType(offset), "offset " + offset);
		}
	}

	@Test
	void editsRescanChangedLines() throws Exception {
		Document document = partitioned(FIXED);
		// a specification commented out in column 7
		document.replace(document.get().indexOf("D count") + 1, 1, "*");
		assertEquals(RPGPartitionScanner.SINGLE_LINE_COMMENT, typeAt(document, "D*count"));
		// without the ILEDocs block start its lines (columns 6 and 7 blank) are free-form lines
		document.replace(document.get().indexOf("/**"), 3, "// ");
		assertEquals(RPGPartitionScanner.FREE, typeAt(document, "Brief"));
		// a trailing comment removed by an edit is code again
		document.replace(document.get().indexOf("// trailing"), 2, "");
		assertEquals(RPGPartitionScanner.FREE, typeAt(document, " trailing"));
		assertSameAsFreshScan(document);
	}

	@Test
	void fullFreeSource() throws Exception {
		// After **FREE the columns carry no meaning, so both the asterisk line and /copy are plain
		// free-form code.
		Document document = partitioned(String.join("\n",
				"**FREE",
				"ctl-opt nomain;",
				"/// Customer number",
				"dcl-s custNo packed(7:0); // key",
				"// read it",
				"     * not a fixed-form comment;",
				"/copy qrpglesrc,protos"));
		assertEquals(RPGPartitionScanner.FREE, typeAt(document, "ctl-opt"));
		assertEquals(RPGPartitionScanner.ILEDOCS, typeAt(document, "Customer"));
		assertEquals(RPGPartitionScanner.FREE, typeAt(document, "dcl-s"));
		assertEquals(RPGPartitionScanner.SINGLE_LINE_COMMENT, typeAt(document, "// key"));
		assertEquals(RPGPartitionScanner.SINGLE_LINE_COMMENT, typeAt(document, "read it"));
		assertEquals(RPGPartitionScanner.FREE, typeAt(document, "not a fixed"));
		assertEquals(RPGPartitionScanner.FREE, typeAt(document, "/copy"));
	}

	@Test
	void slashIledocsBlock() throws Exception {
		Document document = partitioned(String.join("\n",
				"**FREE",
				"///",
				"// Adds two amounts",
				"// @param first amount",
				"///",
				"// plain comment",
				"dcl-proc add;"));
		assertEquals(RPGPartitionScanner.ILEDOCS, typeAt(document, "Adds"));
		assertEquals(RPGPartitionScanner.ILEDOCS, typeAt(document, "@param"));
		assertEquals(RPGPartitionScanner.SINGLE_LINE_COMMENT, typeAt(document, "plain"));
		// without its opening line the block is a run of plain comments
		document.replace(document.get().indexOf("///"), 4, "");
		assertEquals(RPGPartitionScanner.SINGLE_LINE_COMMENT, typeAt(document, "@param"));
		assertSameAsFreshScan(document);
	}
}
