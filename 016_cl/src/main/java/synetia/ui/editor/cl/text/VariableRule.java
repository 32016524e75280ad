/*
 * Colours every word VariableWordDetector reads, such as "&VAR_1", in the Variable colour, since
 * no words are added and the default token is used.
 */
package synetia.ui.editor.cl.text;

import synetia.ui.themes.Colors;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;

public class VariableRule extends WordRule {

	public VariableRule() {
		super(new VariableWordDetector(), new Token(new TextAttribute(Colors.instance().get(Colors.ColorDefinition.Variable))), true);
	}

}
