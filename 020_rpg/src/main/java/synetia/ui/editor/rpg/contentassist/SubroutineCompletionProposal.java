/*
 * Completion entry for a subroutine. The subroutine's name() is converted to a string and used as
 * both the code passed to the base class and the display text, and the icon comes from the caller.
 */
package synetia.ui.editor.rpg.contentassist;

import synetia.ui.editor.AbstractCompletionProposal;
import synetia.ui.editor.rpg.ast.Subroutine;

import org.eclipse.swt.graphics.Image;

/**
 * Proposal für RPG Subroutinen
 */
public class SubroutineCompletionProposal extends AbstractCompletionProposal {

	private Subroutine subroutine;
	private Image image;

	public SubroutineCompletionProposal(Subroutine subroutine, Image image) {
		super(subroutine.name().toString());
		this.subroutine = subroutine;
		this.image = image;
	}

	@Override
	public String getDisplayString() {
		return subroutine.name().toString();
	}

	@Override
	public Image getImage() {
		return image;
	}
}
