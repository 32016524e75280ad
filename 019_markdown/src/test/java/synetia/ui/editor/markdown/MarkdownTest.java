/*
 * Checks the Markdown editor in two ways. MarkdownTocParser must build a heading tree from #
 * headings and underlined headings while ignoring fenced and indented code. DefaultScanner must
 * style a sample text: the test runs it over the whole document and records, as style=text joined
 * by '|', only the tokens whose attribute name() recognises. It needs a Display because the
 * colours are SWT resources. describe prints a heading as its value, its children in brackets for
 * level 1 only, and its 1-based line.
 */
package synetia.ui.editor.markdown;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.stream.Collectors;

import synetia.ui.editor.markdown.parser.Header;
import synetia.ui.editor.markdown.parser.HeaderHierarchy;
import synetia.ui.editor.markdown.parser.MarkdownTocParser;
import synetia.ui.editor.markdown.text.DefaultScanner;
import synetia.ui.themes.Colors;
import synetia.ui.themes.Colors.ColorDefinition;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

/** Markdown: heading outline and colouring of headers, emphasis, links, code, lists and comments. */
class MarkdownTest {

	@Test
	void tocNestsHeadingsAndSkipsCodeBlocks() throws Exception {
		String text = "# Intro #\n## Setup\n```\n# not a heading\n```\nUsage\n-----\n    # indented code\n# End\n";
		HeaderHierarchy toc = new MarkdownTocParser().parse(new StringReader(text));
		assertEquals("Intro[Setup@2, Usage@6]@1, End[]@9", toc.headers.stream().map(MarkdownTest::describe).collect(Collectors.joining(", ")));
	}

	private static String describe(Header h) {
		String sub = h.subHeaders.isEmpty() ? "" : h.subHeaders.stream().map(MarkdownTest::describe).collect(Collectors.joining(", "));
		// Children are printed only for level 1, so "Setup@2" carries no brackets.
		return h.value + (h.level == 1 ? "[" + sub + "]" : "") + "@" + h.line;
	}

	@Test
	void coloursSample() {
		Display.getDefault();
		String text = "Title\n=====\nSome *it* and **bold** [a link](http://x) `code` *not closed\n- item\n<!-- note -->\n## Sub\n";
		Document document = new Document(text);
		DefaultScanner scanner = new DefaultScanner();
		scanner.setRange(document, 0, text.length());
		StringBuilder found = new StringBuilder();
		for (IToken token = scanner.nextToken(); !token.isEOF(); token = scanner.nextToken()) {
			TextAttribute attribute = (TextAttribute) token.getData();
			String name = name(attribute);
			if (name != null) {
				found.append(name).append('=').append(text, scanner.getTokenOffset(), scanner.getTokenOffset() + scanner.getTokenLength()).append('|');
			}
		}
		// "*not closed" stays plain because no closing star follows on its line; the underlined
		// title covers both of its lines, and "## Sub" includes its newline.
		assertEquals("title=Title\n=====|italic=*it*|bold=**bold**|link=[a link](http://x)|grey=`code`|italic=-|grey=<!-- note -->|title=## Sub\n|",
				found.toString());
	}

	/** Names the styles the scanner gives; null for plain text. */
	private static String name(TextAttribute a) {
		// Order matters: a title is also bold, so it is tested before bold, and the colour checks
		// come before the style checks.
		Colors colors = Colors.instance();
		if (a.getForeground().equals(colors.get(ColorDefinition.Title)) && a.getStyle() == SWT.BOLD)
			return "title";
		if (a.getForeground().equals(colors.get(ColorDefinition.Link)))
			return "link";
		// code and comments share one colour
		if (a.getForeground().equals(colors.get(ColorDefinition.Code)))
			return "grey";
		if (a.getStyle() == SWT.BOLD)
			return "bold";
		if (a.getStyle() == SWT.ITALIC)
			return "italic";
		return null;
	}
}
