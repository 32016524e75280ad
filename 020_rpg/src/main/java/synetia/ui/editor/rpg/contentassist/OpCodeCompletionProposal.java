/*
 * Completion entry for an RPG operation code. The list shows the code with its parameter names and
 * a semicolon, while applying inserts the bare code. Extenders are only stored and exposed through
 * the getter and setter.
 */
package synetia.ui.editor.rpg.contentassist;

import synetia.ui.editor.AbstractCompletionProposal;
import synetia.ui.editor.Activator;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

/**
 * Proposal für RPG-OpCodes
 */
public class OpCodeCompletionProposal extends AbstractCompletionProposal {

	private String[] extenders;
	private String[] parameters;

	/**
	 * Einfacher Konstruktor für den OpCode
	 * 
	 * @param code
	 */
	public OpCodeCompletionProposal(String code) {
		super(code);
	}

	/**
	 * Konstruktor mit allen Parametern für den OpCode
	 * 
	 * @param code
	 * @param extenders
	 * @param description
	 * @param parameters
	 */
	public OpCodeCompletionProposal(String code, String[] extenders, String description, String[] parameters) {
		super(code, description);
		this.extenders = extenders;
		this.parameters = parameters;
	}

	@Override
	public String getDisplayString() {
		return getCode();
	}

	@Override
	public Image getImage() {
		// The icon is looked up in the plugin image registry under the literal key "opcode".
		return Activator.getDefault().getImageRegistry().get("opcode");
	}

	@Override
	public StyledString getStyledDisplayString() {
		return new StyledString(getCode());
	}

	@Override
	protected int getCursorPosition() {
		return super.getCursorPosition();
	}

	@Override
	public String toString() {
		return getCode();
	}

	@Override
	public String getApplyString() {
		// super.getCode() bypasses the override below. For code "CHAIN" with parameters {"key",
		// "file"}, the list shows "CHAIN key file;" but "CHAIN" is inserted.
		return super.getCode();
	}

	@Override
	public String getCode() {
		// Without parameters this yields "CODE ;" (code, space, semicolon), because the space is
		// added before the empty parameter string.
		return super.getCode() + " " + buildParameterString() + ";";
	}

	private String buildParameterString() {
		StringBuilder builder = new StringBuilder();
		// the single-argument constructor leaves the parameters unset
		if (parameters != null) {
			for (String string : parameters) {
				builder.append(string + " ");
			}
		}
		// trim removes the trailing space left by the loop.
		return builder.toString().trim();
	}

	public String[] getExtenders() {
		return extenders;
	}

	public void setExtenders(String[] extenders) {
		this.extenders = extenders;
	}

}
