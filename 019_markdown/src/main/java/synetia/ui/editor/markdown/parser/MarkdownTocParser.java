package synetia.ui.editor.markdown.parser;

import java.io.Reader;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Parser to generate a markdown toc.
 */
public class MarkdownTocParser {

	/**
	 * Reads the whole document and builds the heading tree; lines inside ``` fences are never
	 * taken as headings.
	 */
	public HeaderHierarchy parse(Reader in) throws Exception {
		HeaderHierarchy headerHierarchy = new HeaderHierarchy();

		Header lastHeader = null;
		boolean inCodeBlock = false;
		List<String> lines = IOUtils.readLines(in);
		// Held as AtomicInteger so helpers can look at the next line for setext underlines.
		AtomicInteger i = new AtomicInteger(0);
		while (i.get() < lines.size()) {
			String line = lines.get(i.get());

			if (!inCodeBlock && isHeader(lines, i)) {
				int level = getHeaderLevel(line, lines, i);

				// Line numbers are stored 1-based, so the first line is 1.
				Header header = new Header(null, level, i.get() + 1, getHeaderValue(line));

				// determine parent
				header.parent = findParentHeader(header, lastHeader);

				if (header.parent == null) {
					headerHierarchy.headers.add(header);
				} else {
					header.parent.subHeaders.add(header);
				}

				lastHeader = header;
			}

			// Toggled after the heading check, so a fence line itself is never a heading.
			if (line.startsWith("```")) { //$NON-NLS-1$
				inCodeBlock = !inCodeBlock;
			}
			i.incrementAndGet();
		}

		return headerHierarchy;
	}

	private String getHeaderValue(String line) {
		// Strips leading and trailing spaces and '#', e.g. "## Intro ##" gives "Intro".
		return StringUtils.strip(line, " #"); //$NON-NLS-1$
	}

	private Header findParentHeader(Header header, Header lastHeader) {
		if (lastHeader == null) {
			return null;
		}

		// A sibling shares the previous heading's parent.
		if (header.level == lastHeader.level) {
			return lastHeader.parent;

		} else if (header.level > lastHeader.level) {
			return lastHeader;

		} else {
			// For a shallower heading, walks up to the nearest ancestor with a lower level; none
			// makes it top-level.
			Header parent = lastHeader.parent;
			while (parent != null) {
				if (parent.level < header.level) {
					return parent;
				}

				parent = parent.parent;
			}
		}

		return null;
	}

	private int getHeaderLevel(String line, List<String> lines, AtomicInteger i) {
		/*
		 * * Setext style: underlined with '=' (level 1) or '-' (level 2) * atx style:
		 * starts with one or more '#' (level represents number of '#')
		 */

		if (line.trim().startsWith("#")) { //$NON-NLS-1$
			// A line of only '#' and spaces gives -1; e.g. "### Title" gives index 4 and level 3.
			int index = StringUtils.indexOfAnyBut(line, "# "); //$NON-NLS-1$
			if (index == -1) {
				return -1;
			}

			return line.substring(0, index).trim().length();
		}
		if (lines.size() > i.get() + 1) {
			String nextLine = lines.get(i.get() + 1);
			// Any line starting "==" or "--" counts, including a list item or a rule after text.
			if (nextLine.startsWith("==")) { //$NON-NLS-1$
				return 1;
			} else if (nextLine.startsWith("--")) { //$NON-NLS-1$
				return 2;
			}
		}

		// unknown
		return -1;
	}

	private boolean isHeader(List<String> lines, AtomicInteger i) {
		/*
		 * * Setext style: underlined with '=' (level 1) or '-' (level 2) * atx style:
		 * starts with one or more '#' (level represents number of '#')
		 */

		String line = lines.get(i.get());

		// Four spaces or a tab mark an indented code block, not a heading.
		if (line.startsWith("    ")) { //$NON-NLS-1$
			return false;
		}

		if (line.startsWith("\t")) { //$NON-NLS-1$
			return false;
		}

		if (line.trim().startsWith("#")) { //$NON-NLS-1$
			return true;
		}

		if (lines.size() > i.get() + 1) {
			String nextLine = lines.get(i.get() + 1);
			if (nextLine.startsWith("==")) { //$NON-NLS-1$
				return true;
			} else if (nextLine.startsWith("--")) { //$NON-NLS-1$
				return true;
			}
		}

		// unknown
		return false;
	}
}
