/*
 * Compares proposals by display string, counting a null string as empty and ignoring case first.
 */
package synetia.ui.editor;

import java.util.Comparator;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Orders completion proposals alphabetically by display string, ignoring case.
 */
public class CompletionProposalComparator implements Comparator<ICompletionProposal> {

	@Override
	public int compare(ICompletionProposal p1, ICompletionProposal p2) {
		String s1 = p1.getDisplayString() == null ? "" : p1.getDisplayString(); //$NON-NLS-1$
		String s2 = p2.getDisplayString() == null ? "" : p2.getDisplayString(); //$NON-NLS-1$
		int result = s1.compareToIgnoreCase(s2);
		// Case only breaks ties: "abc" and "ABC" are equal ignoring case, then compareTo puts
		// "ABC" first because upper-case letters have lower code points.
		return result != 0 ? result : s1.compareTo(s2);
	}
}
