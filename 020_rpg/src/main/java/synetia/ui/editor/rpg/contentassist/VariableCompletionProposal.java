/*
 * Completion entry for a global or free variable that shows the variable's name and a
 * caller-supplied icon. The three constructors differ only in the description and replace value
 * they hand to the base class.
 */
package synetia.ui.editor.rpg.contentassist;

import synetia.ui.editor.AbstractCompletionProposal;
import synetia.ui.editor.rpg.ast.AbstractVariable;

import org.eclipse.swt.graphics.Image;

/**
 * Repräsentiert eine globale/freie Variable.
 */
public class VariableCompletionProposal extends AbstractCompletionProposal {

	private AbstractVariable variable;
	private Image icon;

	public VariableCompletionProposal(AbstractVariable variable, Image icon) {
		super(variable.getName());
		this.variable = variable;
		this.icon = icon;
	}

	public VariableCompletionProposal(AbstractVariable variable, Image icon, String replaceValue) {
		// The description passed to the base is null here, alongside the given replace value.
		super(variable.getName(), null, replaceValue);
		this.variable = variable;
		this.icon = icon;
	}

	public VariableCompletionProposal(AbstractVariable variable, Image icon, String replaceValue, String description) {
		super(variable.getName(), description, replaceValue);
		this.variable = variable;
		this.icon = icon;
	}

	@Override
	public String getDisplayString() {
		return variable.getName();
	}

	@Override
	public Image getImage() {
		return icon;
	}

}
