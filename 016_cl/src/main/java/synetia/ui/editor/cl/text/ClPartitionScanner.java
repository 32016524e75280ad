package synetia.ui.editor.cl.text;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.Token;

/**
 * Splits CL source into comment partitions; everything else stays in the default content type.
 */
public class ClPartitionScanner extends RuleBasedPartitionScanner {

	public ClPartitionScanner() {
		IToken singleLineCommentToken = new Token(ClPartitionTypes.SINLGE_LINE_COMMENT);
		IToken iledocsCommentToken = new Token(ClPartitionTypes.ILEDOCS_COMMENT);
		
		MultiLineRule commentLine = new MultiLineRule("/* ", "*/", singleLineCommentToken, (char) 0, true);
		MultiLineRule iledocsRule = new MultiLineRule("/**", "*/", iledocsCommentToken, (char) 0, true);

		List<IPredicateRule> rules = new LinkedList<IPredicateRule>();
		rules.add(commentLine);
		rules.add(iledocsRule);
		
		setPredicateRules(rules.toArray(new IPredicateRule[rules.size()]));

	}

}
