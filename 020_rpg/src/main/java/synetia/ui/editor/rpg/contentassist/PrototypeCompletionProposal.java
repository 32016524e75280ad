/*
 * Completion entry for a prototype from the synetia.ast.rpg model. It shows the bare name with the
 * shared prototype icon, inserts "name()", and moves the caret one position back.
 */
package synetia.ui.editor.rpg.contentassist;

import synetia.ast.rpg.Prototype;
import synetia.ast.rpg.iledocs.ILEDocs;
import synetia.ui.editor.AbstractCompletionProposal;
import synetia.ui.editor.Activator;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

/**
 * Repräsentiert einen Prototype in Free-Formated RPG.
 */
public class PrototypeCompletionProposal extends AbstractCompletionProposal {

	private Prototype prototype;

	public PrototypeCompletionProposal(Prototype prototype) {
		super(prototype.getName());
		this.prototype = prototype;
	}

	public PrototypeCompletionProposal(Prototype prototype, ILEDocs iledocs) {
		// The ILEDocs block is rendered to HTML immediately and passed on as the description, so
		// it must be non-null and its getters must not return null.
		super(prototype.getName(), ILEDocsUtil.buildILEDocsHtmlPresentation(iledocs));
		this.prototype = prototype;
	}

	@Override
	public String getDisplayString() {
		return prototype.getName();
	}

	@Override
	public StyledString getStyledDisplayString() {
		return new StyledString(prototype.getName());
	}

	@Override
	public Image getImage() {
		return Activator.getDefault().getImageRegistry().get(Activator.Images.prototype.name());
	}

	@Override
	protected int getCursorPosition() {
		return super.getCursorPosition() - 1;
	}

	@Override
	public String getApplyString() {
		return prototype.getName() + "()";
	}
}
