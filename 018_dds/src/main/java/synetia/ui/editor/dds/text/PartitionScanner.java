/*
 * Splits the document into partitions. A "*" in the seventh column starts a comment partition that
 * runs to the end of the line, and everything else stays in the default content type.
 */
package synetia.ui.editor.dds.text;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.Token;

public class PartitionScanner extends RuleBasedPartitionScanner {
    public PartitionScanner() {
        IToken singleLineComment = new Token(PartitionTypes.SINLGE_LINE_COMMENT);

        EndOfLineRule commentLine = new EndOfLineRule("*", singleLineComment);
        // The column is zero-based, so 6 means the seventh character of the line; a "*" anywhere
        // else does not start a comment.
        commentLine.setColumnConstraint(6);

        List<IPredicateRule> rules = new LinkedList<>();
        rules.add(commentLine);
        setPredicateRules(rules.toArray(new IPredicateRule[rules.size()]));
    }
}
