/*
 * Starts the CL bundle's activator with a proxied bundle and context, so its word lists load from
 * the test class path. The test then partitions a small CL program and checks that the comment and
 * the code fall in separate partitions. The default scanner then runs over the code part, and
 * chosen tokens are checked for colour and font style.
 */
package synetia.ui.editor.cl.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;

import synetia.ui.editor.cl.Activator;
import synetia.ui.themes.Colors;
import synetia.ui.themes.Colors.ColorDefinition;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/** CL colouring: comment partitions, then keywords, logic words, built-in functions, variables and strings. Needs a display. */
class ClColouringTest {

	@BeforeAll
	static void startBundle() throws Exception {
		// Creates the default display before the activator runs and before any colour is looked
		// up.
		Display.getDefault();
		// the word lists come from the bundle's syntax_highlighting.properties
		Bundle bundle = (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] { Bundle.class },
				(p, m, a) -> m.getName().equals("getResource") ? ClColouringTest.class.getClassLoader().getResource((String) a[0]) : null);
		BundleContext context = (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
				new Class<?>[] { BundleContext.class }, (p, m, a) -> m.getName().equals("getBundle") ? bundle : null);
		new Activator().start(context);
	}

	@Test
	void coloursSample() throws Exception {
		String source = "/* sets the name */\nPGM PARM(&NAME)\nIF COND(&N *EQ 1) THEN(CHGVAR VAR(&NAME) VALUE(%SST('PGM x' 1 3)))\nENDPGM\n";
		Document document = new Document(source);
		// The partition scanner splits comments from code; the partitioner is connected to the
		// document and then set on it.
		FastPartitioner partitioner = new FastPartitioner(new ClPartitionScanner(), ClPartitionTypes.PARTITION_TYPES);
		partitioner.connect(document);
		document.setDocumentPartitioner(partitioner);
		assertEquals(ClPartitionTypes.SINLGE_LINE_COMMENT, document.getContentType(3));
		// The code right after the comment falls back to the default content type.
		assertEquals(Document.DEFAULT_CONTENT_TYPE, document.getContentType(source.indexOf("PGM PARM")));

		DefaultScanner scanner = new DefaultScanner();
		assertStyle(scanner, document, "PGM PARM", ColorDefinition.Keyword, SWT.BOLD);
		assertStyle(scanner, document, "IF ", ColorDefinition.Keyword, SWT.BOLD);
		assertStyle(scanner, document, "CHGVAR", ColorDefinition.Keyword, SWT.BOLD);
		assertStyle(scanner, document, "%SST", ColorDefinition.Function, SWT.ITALIC);
		// indexOf finds the first "&NAME)", the one inside PARM(&NAME).
		assertStyle(scanner, document, "&NAME)", ColorDefinition.Variable, SWT.NORMAL);
		// a keyword inside a string stays a string
		assertStyle(scanner, document, "'PGM x'", ColorDefinition.String, SWT.NORMAL);
	}

	/** Scans until the token at the start of {@code at} and checks its colour and style. */
	private static void assertStyle(RuleBasedScanner scanner, Document document, String at, ColorDefinition colour, int style) {
		// Scanning starts at the code after the comment partition, so the default scanner never
		// sees the comment.
		int code = document.get().indexOf("PGM PARM");
		scanner.setRange(document, code, document.getLength() - code);
		int offset = document.get().indexOf(at);
		IToken token = scanner.nextToken();
		// Tokens are read until one starts at or after the wanted offset; if the scanner skips
		// past it, the offset check below fails.
		while (!token.isEOF() && scanner.getTokenOffset() < offset) {
			token = scanner.nextToken();
		}
		assertEquals(offset, scanner.getTokenOffset(), at);
		TextAttribute attribute = (TextAttribute) token.getData();
		// Colors.instance() gives the colour registered for the definition, which the token's
		// foreground must match.
		assertEquals(Colors.instance().get(colour), attribute.getForeground(), at);
		assertEquals(style, attribute.getStyle(), at);
	}
}
