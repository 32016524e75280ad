/*
 * Completion proposal for one keyword or logic word, labelled with its own code and shown with the
 * template icon from the shared editor image registry.
 */
package synetia.ui.editor.cl.text;

import synetia.ui.editor.AbstractCompletionProposal;
import synetia.ui.editor.Activator;

import org.eclipse.swt.graphics.Image;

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
