/*
 * A content-assist proposal that inserts a fixed variable text at the cursor and lists that text,
 * with the description as extra information. The three-argument apply does the insert and records
 * where it happened. getSelection relies on that recorded offset to place the caret right after
 * the insertion, so it gives a meaningful result only after apply has run.
 */
package synetia.ui.editor.template;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class TemplateVariableProposal implements ICompletionProposal,
                                                 ICompletionProposalExtension {

    private String value;
    private String description;
    /**
     * Set by the three-argument apply. If the insert fails, it keeps its old value, 0 at first.
     */
    private int offset;
    
    public TemplateVariableProposal(String value, String description) {
        super();
        this.value = value;
        this.description = description;
    }

    /**
     * Inserts nothing; only the three-argument apply changes the document.
     */
    @Override
    public void apply(IDocument document) {
    }

    @Override
    public Point getSelection(IDocument document) {
        // Example: value "${date}" inserted at offset 10 puts the caret at 17, with nothing
        // selected.
        return new Point(offset + value.length(), 0);
    }

    @Override
    public String getAdditionalProposalInfo() {
        return description;
    }

    @Override
    public String getDisplayString() {
        return value;
    }

    @Override
    public Image getImage() {
        // might be nice to have a different icon for these
        return null;
    }

    @Override
    public IContextInformation getContextInformation() {
        return null;
    }
    
    @Override
    public void apply(IDocument document, char trigger, int offset) {
        try {
            document.replace(offset, 0, value);
            this.offset = offset;
        } catch (BadLocationException e) { // safe to ignore
        }
    }

    /**
     * Always true, so the proposal is kept whatever the document or offset.
     */
    @Override
    public boolean isValidFor(IDocument document, int offset) {
        return true;
    }

    @Override
    public char[] getTriggerCharacters() {
        return null;
    }

    @Override
    public int getContextInformationPosition() {
        return -1;
    }
}
