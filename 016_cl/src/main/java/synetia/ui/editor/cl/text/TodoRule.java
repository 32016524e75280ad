package synetia.ui.editor.cl.text;

import synetia.ui.themes.Colors;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.swt.SWT;

public class TodoRule extends WordRule {
	
	private IToken token = null;

	public TodoRule() {
		super(new RestrictiveWordDetector(), Token.UNDEFINED, true);
		if(token == null) {
			token = new Token(new TextAttribute(Colors.instance().get(Colors.ColorDefinition.Comment), null, SWT.BOLD));
		}
		addWord("TODO", token); //$NON-NLS-1$
	}
}
