/*
 * Builds a content-assist entry for a built-in function. Its code is the stored name wrapped as
 * %name(params), optionally followed by a return type. The display string, toString and the styled
 * string all use this code-plus-return form, and the styled string draws the return part in the
 * theme's return-value colour. getApplyString gives text with empty parentheses instead.
 */
package synetia.ui.editor.rpg.contentassist;

import synetia.ui.editor.AbstractCompletionProposal;
import synetia.ui.editor.Activator;
import synetia.ui.editor.ColoredStyler;
import synetia.ui.themes.Colors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

public class BifCompletionProposal extends AbstractCompletionProposal {

	private String returnValueCode;
	/**
	 * Starts empty so the one-argument constructor yields %name() with no parameters.
	 */
	private String[] parameters = new String[0];

	private StyledString.Styler styler = new ColoredStyler(Colors.instance().get(Colors.ColorDefinition.ContentAssistReturnValue));

	public BifCompletionProposal(String code) {
		super(code);
	}

	public BifCompletionProposal(String code, String returnValueCode) {
		this(code, returnValueCode, null, new String[0]);
	}

	public BifCompletionProposal(String code, String returnValueCode, String description, String[] parameters) {
		super(code, description);
		this.parameters = parameters;
		// A blank return type leaves the field null, which every display method reads as no ' :
		// type' suffix.
		if (StringUtils.isNotBlank(returnValueCode)) {
			this.returnValueCode = returnValueCode;
		}
	}

	public String getDisplayString() {
		if (returnValueCode == null) {
			return getCode();
		}

		return getCode() + " : " + returnValueCode;
	}

	public Image getImage() {
		return Activator.getDefault().getImageRegistry().get("bif");
	}

	public StyledString getStyledDisplayString() {
		if (returnValueCode == null) {
			return new StyledString(getCode());
		}

		StyledString string = new StyledString(getCode());
		string.append(" : " + returnValueCode, styler);
		return string;
	}

	@Override
	protected int getCursorPosition() {
		// Places the cursor one character before the position the base class computes.
		return super.getCursorPosition() - 1;
	}

	@Override
	public String toString() {
		if (returnValueCode == null) {
			return getCode();
		}

		return getCode() + " : " + returnValueCode;
	}

	public String getApplyString() {
		return "%" + super.getCode() + "()";
	}

	@Override
	public String getCode() {
		return "%" + super.getCode() + "(" + buildParameterString() + ")";
	}

	/**
	 * Joins the parameters with ' : '. For example, {a, b} builds 'a : b : ', and cutting three
	 * characters leaves 'a : b'. An empty array gives '', so getCode returns '%name()'.
	 */
	private String buildParameterString() {
		StringBuilder builder = new StringBuilder();
		for (String parameter : parameters) {
			builder.append(parameter + " : ");
		}
		// strip the trailing separator
		if (builder.length() > 0)
			builder.setLength(builder.length() - 3);
		return builder.toString();
	}
}
