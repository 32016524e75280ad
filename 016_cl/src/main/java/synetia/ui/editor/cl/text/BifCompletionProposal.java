/*
 * Completion proposal for one built-in function name, labelled with its own code and shown with
 * the bif icon from the shared editor image registry.
 */
package synetia.ui.editor.cl.text;

import synetia.ui.editor.AbstractCompletionProposal;
import synetia.ui.editor.Activator;

import org.eclipse.swt.graphics.Image;

public class BifCompletionProposal extends AbstractCompletionProposal {

	public BifCompletionProposal(String bif) {
		super(bif);
	}

	@Override
	public String getDisplayString() {
		return getCode();
	}

	@Override
	public Image getImage() {
		return Activator.getDefault().getImageRegistry().get(Activator.Images.bif.name());
	}

}
