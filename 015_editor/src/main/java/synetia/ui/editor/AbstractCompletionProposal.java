/*
 * Base class for content-assist proposals that insert `code` in place of the word typed before the
 * caret, with an optional description shown as an HTML info popup. `validate` and `isValidFor`
 * take the word before the caret from `computeCurrentValue` and accept the proposal when `code`
 * starts with it, ignoring case. Both `apply` variants end in `apply(IDocument, char, int)`, which
 * replaces that word with `getApplyString()` and records `cursorPosition` and `replacementString`.
 * `getSelection` then uses those two fields to place the caret, so it relies on a successful
 * `apply` having run first. The CSS for the popup is cached in one static field that all proposals
 * share.
 */
package synetia.ui.editor;

import synetia.ui.themes.Colors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.internal.text.html.HTMLPrinter;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension2;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension4;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension5;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension6;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;

public abstract class AbstractCompletionProposal implements ICompletionProposal, ICompletionProposalExtension, ICompletionProposalExtension2,
        ICompletionProposalExtension4, ICompletionProposalExtension5, ICompletionProposalExtension6 {

    /**
     * Text compared against the typed prefix in `isValidFor`, and inserted by default through
     * `getApplyString`.
     */
    protected String code;

    protected String description;

    /**
     * Added to the computed cursor position in `getSelection`; nothing in this class assigns it,
     * so it stays 0 unless a subclass sets it.
     */
    protected int replacementOffset;

    protected String replacementString;

    /**
     * Caret offset at the moment `apply` ran, taken before the replacement changed the document.
     */
    protected int cursorPosition;

    /**
     * Shared by every proposal and built on the first call to `getCSSStyles`, using the theme
     * colors of that moment.
     */
    private static String cssStyles;

    /**
     * When set, `apply` replaces this text instead of scanning the document for the word before
     * the caret.
     */
    private String typedValue;

    public AbstractCompletionProposal(String code) {
        this(code, null);
    }

    public AbstractCompletionProposal(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public AbstractCompletionProposal(String code, String description, String typedValue) {
        this.code = code;
        this.description = description;
        this.typedValue = typedValue;
    }

    public String getCode() {
        return this.code;
    }

    @Override
    public void apply(IDocument document) {

    }

    @Override
    public String getAdditionalProposalInfo() {
        return description;
    }

    @Override
    public Object getAdditionalProposalInfo(IProgressMonitor monitor) {
        // With no description, no info popup is shown.
        if(description == null || description.length() == 0) {
            return null;
        }

        RGB foreground = Colors.instance().get(Colors.ColorDefinition.DefaultFont).getRGB();
        RGB background = Colors.instance().get(Colors.ColorDefinition.DefaultBackground).getRGB();
        StringBuffer buffer = new StringBuffer();
        // The prolog sets the page colors and CSS; the description is appended unescaped, so it
        // may carry its own HTML markup.
        HTMLPrinter.insertPageProlog(buffer, 0, foreground, background, getCSSStyles());
        buffer.append(description);
        HTMLPrinter.addPageEpilog(buffer);
        String info = buffer.toString();

        return info;
    }

    protected String getCSSStyles() {
        if(cssStyles == null) {
            RGB foreground = Colors.instance().get(Colors.ColorDefinition.DefaultFont).getRGB();
            RGB background = Colors.instance().get(Colors.ColorDefinition.DefaultBackground).getRGB();
            StringBuilder sb = new StringBuilder();
            sb.append("html, body, h1, h2, h3, h4, h5, h6, p, table, td, caption, th, ul, ol, dl, li, dd, dt, pre { "); //$NON-NLS-1$
            sb.append("background-color: "); //$NON-NLS-1$
            // Each channel becomes two hex digits, e.g. RGB(255, 255, 255) gives "#FFFFFF; ".
            sb.append(String.format("#%02X%02X%02X; ", background.red, background.green, background.blue)); //$NON-NLS-1$
            sb.append("color: "); //$NON-NLS-1$
            sb.append(String.format("#%02X%02X%02X; ", foreground.red, foreground.green, foreground.blue)); //$NON-NLS-1$
            sb.append("} "); //$NON-NLS-1$
            sb.append("pre { font-family: monospace; } "); //$NON-NLS-1$
            sb.append("div { margin-bottom: 2em; } "); //$NON-NLS-1$
            cssStyles = sb.toString();
        }

        return cssStyles;
    }

    @Override
    public IContextInformation getContextInformation() {
        return null;
    }

    @Override
    public abstract String getDisplayString();

    @Override
    public abstract Image getImage();

    @Override
    public Point getSelection(IDocument document) {
        // A width of 0 places a bare caret rather than selecting text.
        return new Point(getReplacementOffset() + getCursorPosition(), 0);
    }

    protected int getCursorPosition() {
        // Shifts the old caret by the growth of the text; e.g. caret 10 with typed "dcl" (3) and
        // code "dcl-s" (5) gives 10 - 3 + 5 = 12, the end of the inserted text.
        return cursorPosition - replacementString.length() + getApplyString().length();
    }

    protected int getReplacementOffset() {
        return this.replacementOffset;
    }

    @Override
    public boolean isAutoInsertable() {
        return false;
    }

    @Override
    public StyledString getStyledDisplayString() {
        return new StyledString(getCode());
    }

    @Override
    public void apply(IDocument document, char trigger, int offset) {
        // The scan of the document runs only when no typed value was given at construction.
        String currentValue = typedValue == null ? computeCurrentValue(document, offset) : typedValue;

        if(currentValue != null) {
            try {
                // The replaced range ends at the caret; on a `BadLocationException` the document
                // and the recorded state stay unchanged.
                document.replace(offset - currentValue.length(), currentValue.length(), getApplyString());
                cursorPosition = offset;
                this.replacementString = currentValue;
            } catch (BadLocationException e) {
            }
        }
    }

    @Override
    public void apply(ITextViewer viewer, char trigger, int stateMask, int offset) {
        apply(viewer.getDocument(), trigger, offset);
    }

    protected String getApplyString() {
        return code;
    }

    @Override
    public int getContextInformationPosition() {
        return -1;
    }

    @Override
    public char[] getTriggerCharacters() {
        return new char[] {};
    }

    @Override
    public boolean isValidFor(IDocument document, int offset) {
        // `computeCurrentValue` returns "" rather than null on failure, and an empty prefix
        // matches every proposal.
        String currentValue = computeCurrentValue(document, offset);

        // Case-insensitive prefix test: typed "DCL" matches code "dcl-s".
        return code.toLowerCase().startsWith(currentValue.toLowerCase());
    }

    /**
     * Reads the line up to the caret and scans it backwards for the nearest delimiter, returning
     * the text after it; e.g. "x = myVa" with the caret at its end yields "myVa".
     */
    protected String computeCurrentValue(IDocument document, int offset) {
        try {
            int lineNumber = document.getLineOfOffset(offset);
            int lineOffset = document.getLineOffset(lineNumber);
            String line = document.get(lineOffset, offset - lineOffset);
            int lineLength = line.length();
            int i = lineLength - 1;

            for(; i >= 0; i--) {
                char c = line.charAt(i);

                switch (c) {
                case ' ':
                case '(':
                case '-':
                case '+':
                case '*':
                case '/':
                case '=':
                case ':':
                    int valueOffset = i + 1;
                    // A delimiter right before the caret yields "", so every proposal stays valid.
                    String value = lineLength > valueOffset ? line.substring(valueOffset) : "";

                    return value;
                }
            }

            // Holds whenever the document returned the full requested range, so a line with no
            // delimiter yields all of its text before the caret.
            if(lineOffset == offset - line.length()) {
                return line;
            }

            return "";
        } catch (BadLocationException e) {
            // An offset outside the document yields an empty prefix.
            return "";
        }
    }

    @Override
    public String toString() {
        return code;
    }

    @Override
    public void selected(ITextViewer viewer, boolean smartToggle) {
    }

    @Override
    public void unselected(ITextViewer viewer) {
    }

    @Override
    public boolean validate(IDocument document, int offset, DocumentEvent event) {
        // Re-runs the prefix test on each document change, so the proposal list narrows as the
        // user types.
        return isValidFor(document, offset);
    }

}
