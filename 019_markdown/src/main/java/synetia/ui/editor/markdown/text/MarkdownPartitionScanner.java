/*
 * Partition scanner that is given an empty predicate-rule list, so it recognises no partitions of
 * its own and leaves all text in the default content type.
 */
package synetia.ui.editor.markdown.text;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;

/**
 * Partition scanner for markdown; currently defines no partition rules.
 */
public class MarkdownPartitionScanner extends RuleBasedPartitionScanner {

	public MarkdownPartitionScanner() {
		List<IPredicateRule> rules = new LinkedList<>();
		setPredicateRules(rules.toArray(new IPredicateRule[rules.size()]));
	}
}
