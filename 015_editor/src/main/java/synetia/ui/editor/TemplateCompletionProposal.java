package synetia.ui.editor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.link.ILinkedModeListener;
import org.eclipse.jface.text.link.LinkedModeModel;
import org.eclipse.jface.text.link.LinkedModeUI;
import org.eclipse.jface.text.link.LinkedPosition;
import org.eclipse.jface.text.link.LinkedPositionGroup;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * Inserts a {@link Template}. Variables the {@link TemplateContext} resolves are replaced by their
 * value; the others stay as their name and are linked, so typing over one changes all of its
 * occurrences. ${cursor} marks where the caret goes. Lines after the first get the indentation of
 * the line the template is inserted in. Run from the surround-with menu, the selection is
 * replaced and is the value of ${word_selection} and ${line_selection} (the latter covering the
 * selected lines in full).
 */
public class TemplateCompletionProposal extends AbstractCompletionProposal {

	/**
	 * A name cannot contain "$", "{" or "}". In "${a${b}}" only "${b}" matches, and "${}" stays
	 * literal text.
	 */
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^${}]+)\\}"); //$NON-NLS-1$

	private final Template template;
	private final Image image;
	private final StyledString.Styler stylerName;
	private final StyledString.Styler stylerDescription;
	private final TemplateContext templateContext;

	private boolean executedFromSurroundWithMenu;

	/** Offset of the caret after the insertion, -1 before. */
	private int caretOffset = -1;
	/** Unresolved variables of the last insertion: name to document offsets. */
	private final Map<String, List<Integer>> unresolved = new LinkedHashMap<String, List<Integer>>();

	public TemplateCompletionProposal(Template template, Image image, StyledString.Styler stylerName,
			StyledString.Styler stylerDescription, TemplateContext templateContext) {
		// the description shown next to the list is the code, preformatted
		super(template.getName(), template.getCode() == null ? null
				: "<pre>" + template.getCode().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</pre>"); //$NON-NLS-1$ //$NON-NLS-2$
		this.template = template;
		this.image = image;
		this.stylerName = stylerName;
		this.stylerDescription = stylerDescription;
		this.templateContext = templateContext;
	}

	public void setExecutedFromSurroundWithMenu(boolean executedFromSurroundWithMenu) {
		this.executedFromSurroundWithMenu = executedFromSurroundWithMenu;
	}

	@Override
	public String getDisplayString() {
		return template.getDescription() == null || template.getDescription().isEmpty() ? template.getName()
				: template.getName() + " - " + template.getDescription(); //$NON-NLS-1$
	}

	@Override
	public StyledString getStyledDisplayString() {
		StyledString s = new StyledString(template.getName(), stylerName);
		if (template.getDescription() != null && !template.getDescription().isEmpty()) {
			s.append(" - " + template.getDescription(), stylerDescription); //$NON-NLS-1$
		}
		return s;
	}

	@Override
	public Image getImage() {
		return image;
	}

	@Override
	public String getAdditionalProposalInfo() {
		return template.getCode();
	}

	@Override
	public void apply(IDocument document, char trigger, int offset) {
		insert(document, offset, null);
	}

	@Override
	public void apply(ITextViewer viewer, char trigger, int stateMask, int offset) {
		IDocument document = viewer.getDocument();
		// A selection is used only from the surround-with menu; otherwise the typed prefix is
		// replaced.
		Point selection = executedFromSurroundWithMenu ? viewer.getSelectedRange() : null;
		// Linked mode is entered only when the text went in and some variable stayed unresolved.
		if (!insert(document, offset, selection) || unresolved.isEmpty()) {
			return;
		}
		try {
			LinkedModeModel model = new LinkedModeModel();
			for (Map.Entry<String, List<Integer>> entry : unresolved.entrySet()) {
				LinkedPositionGroup group = new LinkedPositionGroup();
				// All occurrences of one name share a group, so typing over one changes them all.
				int sequence = 0;
				for (Integer position : entry.getValue()) {
					// The length is the name's, because an unresolved variable is inserted as its
					// own name.
					group.addPosition(new LinkedPosition(document, position, entry.getKey().length(), sequence++));
				}
				model.addGroup(group);
			}
			// forceInstall makes any conflicting linked mode exit instead of failing.
			model.forceInstall();
			// marks the linked mode, so Tab and Shift+Tab move between the variables instead of shifting lines
			document.addPositionCategory(Constants.LINKEDMODE_CATEGORY_TEMPLATE);
			model.addLinkingListener(new ILinkedModeListener() {
				public void left(LinkedModeModel linkedModel, int flags) {
					try {
						// Removed when linked mode ends, so Tab shifts lines again.
						document.removePositionCategory(Constants.LINKEDMODE_CATEGORY_TEMPLATE);
					} catch (BadPositionCategoryException e) {
						// already removed
					}
				}
				public void suspend(LinkedModeModel linkedModel) {
				}
				public void resume(LinkedModeModel linkedModel, int flags) {
				}
			});
			LinkedModeUI ui = new LinkedModeUI(model, viewer);
			// Leaving linked mode puts the caret at ${cursor}, or at the end of the text;
			// Integer.MAX_VALUE makes the exit last in the Tab order.
			ui.setExitPosition(viewer, caretOffset, 0, Integer.MAX_VALUE);
			ui.enter();
		} catch (BadLocationException e) {
			// the text is inserted, only the linking is missing
		}
	}

	@Override
	public Point getSelection(IDocument document) {
		// No insertion has succeeded yet, so there is no selection to set.
		if (caretOffset < 0) {
			return null;
		}
		if (!unresolved.isEmpty()) {
			// the first unresolved variable is selected so it can be typed over
			Map.Entry<String, List<Integer>> first = unresolved.entrySet().iterator().next();
			// The LinkedHashMap keeps template order, so this is the variable that occurs first.
			return new Point(first.getValue().get(0), first.getKey().length());
		}
		return new Point(caretOffset, 0);
	}

	/**
	 * Replaces the typed prefix before offset (or the selection) by the expanded template.
	 *
	 * @return false when the document rejected the change
	 */
	private boolean insert(IDocument document, int offset, Point selection) {
		// Reset so a failed insertion does not keep the variables and caret of the previous one.
		unresolved.clear();
		caretOffset = -1;
		try {
			int start;
			int length;
			String wordSelection = ""; //$NON-NLS-1$
			String lineSelection = ""; //$NON-NLS-1$
			if (selection != null) {
				start = selection.x;
				length = selection.y;
				if (template.getCode().contains("${line_selection}") && length > 0) { //$NON-NLS-1$
					// the whole lines of the selection are replaced; the first line's indentation stays
					IRegion firstLine = document.getLineInformationOfOffset(start);
					// start + length - 1 is the last selected character. A selection that ends
					// right after a line break does not pull in the next line.
					IRegion lastLine = document.getLineInformationOfOffset(start + length - 1);
					String first = document.get(firstLine.getOffset(), firstLine.getLength());
					// Skips the first line's leading whitespace, so its indentation stays.
					// Example: "    IF X" at offset 100 gives start 104.
					start = firstLine.getOffset() + first.length() - first.stripLeading().length();
					// Runs to the end of the last line, without its line delimiter.
					length = lastLine.getOffset() + lastLine.getLength() - start;
				}
				wordSelection = document.get(start, length);
				// After widening, ${word_selection} is also the full-line text.
				lineSelection = wordSelection;
			} else {
				String typed = computeCurrentValue(document, offset);
				// Moves start back over the typed prefix, so the prefix is replaced.
				start = offset - typed.length();
				length = typed.length();
			}

			IRegion line = document.getLineInformationOfOffset(start);
			String lineText = document.get(line.getOffset(), line.getLength());
			String indent = lineText.substring(0, lineText.length() - lineText.stripLeading().length());
			String delimiter = TextUtilities.getDefaultLineDelimiter(document);

			String word = wordSelection;
			String lines = lineSelection;
			ITemplateVariableResolver selectionResolver = name -> "word_selection".equals(name) ? word //$NON-NLS-1$
					: "line_selection".equals(name) ? lines : null; //$NON-NLS-1$

			StringBuilder text = new StringBuilder();
			// "\r\n" is folded before a lone "\r", so it does not become two breaks. Example:
			// "a\r\nb" on a line indented two spaces in an "\n" document gives "a\n  b".
			String code = template.getCode().replace("\r\n", "\n").replace('\r', '\n').replace("\n", delimiter + indent); //$NON-NLS-1$ //$NON-NLS-2$
			Matcher matcher = VARIABLE.matcher(code);
			int last = 0;
			int cursor = -1;
			Map<String, List<Integer>> variables = new LinkedHashMap<String, List<Integer>>();
			while (matcher.find()) {
				text.append(code, last, matcher.start());
				String name = matcher.group(1);
				if ("cursor".equals(name)) { //$NON-NLS-1$
					// The caret goes before the variable's value. With several ${cursor}, the last
					// one wins.
					cursor = text.length();
				}
				// Without a context no variable resolves, and each one stays as its name.
				String value = templateContext == null ? null : templateContext.resolve(name, selectionResolver);
				if (value == null) {
					// These are document offsets, valid after the replace because the text is
					// inserted at start.
					variables.computeIfAbsent(name, k -> new ArrayList<Integer>()).add(start + text.length());
					text.append(name);
				} else {
					text.append(value);
				}
				last = matcher.end();
			}
			text.append(code.substring(last));

			document.replace(start, length, text.toString());
			// Filled only after the replace succeeded.
			unresolved.putAll(variables);
			// Without ${cursor} the caret goes after the inserted text.
			caretOffset = start + (cursor >= 0 ? cursor : text.length());
			replacementOffset = start;
			return true;
		} catch (BadLocationException e) {
			return false;
		}
	}
}
