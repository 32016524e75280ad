/*
 * Offers a keyword as a completion entry, used both as the inserted code and as the display text,
 * with the shared template icon from the plugin's image registry.
 */
package synetia.ui.editor.rpg.contentassist;

import synetia.ui.editor.AbstractCompletionProposal;
import synetia.ui.editor.Activator;

import org.eclipse.swt.graphics.Image;

/**
 * Code Template Completion-Proposal
 */
public class KeywordCompletionProposal extends AbstractCompletionProposal {
	
	public KeywordCompletionProposal(String keyword) {
		super(keyword);
	}

	@Override
	public String getDisplayString() {
		return getCode();
	}

	@Override
	public Image getImage() {
		return Activator.getDefault().getImageRegistry().get(Activator.Images.template.name());
	}

}
