package synetia.ui.editor.dds.text;

import synetia.ui.themes.Colors;
import synetia.ui.themes.Colors.ColorDefinition;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.swt.SWT;

public class TodoRule extends WordRule {
    private IToken token = null;

    public TodoRule() {
        super(new RestrictiveWordDetector(), Token.UNDEFINED, true);
        // The field is always null when the constructor reaches this point, so a new token is
        // built for each instance.
        if (token == null)
            token = new Token(new TextAttribute(Colors.instance().get(ColorDefinition.Comment), null, SWT.BOLD));
        addWord("TODO", token);
    }
}
