/*
 * Toggles "//" line comments over every line the viewer's selection touches. toggleComment turns
 * the selection into a line range, asks determineToggleOperation for one operation for the whole
 * range, then rewrites each line with commentLine or uncomment inside a single compound change.
 * Comment is chosen when any line has no "//" or has code before it; uncomment is chosen only when
 * every line starts with "//", optionally after whitespace.
 */
package synetia.ui.editor.rpg.free;

import synetia.ui.editor.IToggleCommentAdapter;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.IRewriteTarget;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.graphics.Point;

public class ToggleCommentAdapter implements IToggleCommentAdapter {

    private enum ToggleOperation {
        comment, uncomment;
    }

    @Override
    public void toggleComment(TextViewer viewer) throws Exception {
        IRewriteTarget rewriteTarget = viewer.getRewriteTarget();
        IDocument document = viewer.getDocument();
        Point selectedRange = viewer.getSelectedRange();
        int startOffet = selectedRange.x;
        int endOffset = selectedRange.x + selectedRange.y;
        int startLine = document.getLineOfOffset(startOffet);
        int endLine = document.getLineOfOffset(endOffset);
        if (selectedRange.y > 0 && document.getLineOffset(endLine) == endOffset) {
            endLine--;
        }

        // Grouping the replacements lets one undo restore the whole range, and the finally block
        // closes the group even if a replacement throws.
        rewriteTarget.beginCompoundChange();
        try {
            ToggleOperation op = determineToggleOperation(document, startLine, endLine);
            int line = startLine;
            // A do-while, so an empty selection still toggles the caret's line.
            do {
                IRegion lineInformation = document.getLineInformation(line);
                String lineText = document.get(lineInformation.getOffset(), lineInformation.getLength());
                String newLine = null;
                if (op == ToggleOperation.comment) {
                    newLine = commentLine(lineText);
                } else {
                    newLine = uncomment(lineText);
                }
                if (newLine != null) {
                    document.replace(lineInformation.getOffset(), lineInformation.getLength(), newLine);
                }
            } while (++line <= endLine);
        } finally {
            rewriteTarget.endCompoundChange();
        }
    }

    /**
     * Only the first "//" is removed. At column 0 one following space goes too, which exactly
     * undoes commentLine's "// ". Elsewhere only the two marker characters are deleted, so "  //
     * x" becomes "   x".
     */
    private String uncomment(String lineText) {
        int x = lineText.indexOf("//");
        if (x == -1) {
            return lineText;
        }
        StringBuilder sb = new StringBuilder(lineText);

        if (x == 0) {
            sb.delete(0, 2);
            if (sb.length() > 0 && sb.charAt(0) == ' ') {
                sb.deleteCharAt(0);
            }
        } else {
            // "//" is not at the line start, remove just the marker
            sb.delete(x, x+2);
        }

        return sb.toString();
    }

    /**
     * The prefix always goes at column 0, even on blank or already commented lines, so "// a"
     * becomes "// // a".
     */
    private String commentLine(String lineText) {
        return "// " + lineText;
    }

    /**
     * Once a line forces comment, later whitespace-prefixed "//" lines keep that result and cannot
     * switch back to uncomment. Example: the lines "// a" and "b" give comment, and "  // a" and
     * "// b" give uncomment.
     */
    private ToggleOperation determineToggleOperation(IDocument document, int startLine, int endLine) throws Exception {
        ToggleOperation op = null;

        int line = startLine;
        do {
            IRegion lineInformation = document.getLineInformation(line);
            String lineText = document.get(lineInformation.getOffset(), lineInformation.getLength());
            int x = lineText.indexOf("//");
            if (x == -1) {
                // this is a non comment line, so default to comment
                op = ToggleOperation.comment;
            } else {
                // this is a "commented" line
                if (x == 0) {
                    // the line starts with "//", so we are uncommenting
                    op = (op == null || op == ToggleOperation.uncomment ? ToggleOperation.uncomment : op);
                } else {
                    // check if the "//" prefix is only whitespace
                    if (StringUtils.isBlank(lineText.substring(0, x))) {
                        op = (op == null || op == ToggleOperation.uncomment ? ToggleOperation.uncomment : op);
                    } else {
                        op = ToggleOperation.comment;
                    }
                }
            }
        } while (++line <= endLine);

        return (op == null ? ToggleOperation.comment : op);
    }
}
