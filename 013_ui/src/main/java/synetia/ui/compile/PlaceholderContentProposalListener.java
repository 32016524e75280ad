package synetia.ui.compile;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalListener;
import org.eclipse.swt.widgets.Text;

/**
 * After a placeholder proposal (a value of the command definition such as *LIBL) has been
 * inserted, selects it in the text field, so that typing replaces it. Other proposals leave the
 * cursor where the adapter put it.
 */
public class PlaceholderContentProposalListener implements IContentProposalListener {

	private final Text text;

	public PlaceholderContentProposalListener(Text text) {
		this.text = text;
	}

	@Override
	public void proposalAccepted(IContentProposal proposal) {
		if (!(proposal instanceof CommandOptionContentProposal)
				|| !((CommandOptionContentProposal) proposal).isPlaceholder()) {
			return;
		}
		// The caret stands right after the inserted text, so the proposal spans its content length
		// in front of it.
		int end = text.getCaretPosition();
		int start = end - proposal.getContent().length();
		// Selects only when the text before the caret is the proposal; a caret that moved
		// elsewhere leaves the selection alone.
		if (start >= 0 && text.getText().substring(start, end).equals(proposal.getContent())) {
			text.setSelection(start, end);
		}
	}
}
