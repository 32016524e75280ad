/*
 * Decides which characters make up a word for the word rule. A word may start with a letter, "%",
 * "/" or "*".
 */
package synetia.ui.editor.dds.text;

import org.eclipse.jface.text.rules.IWordDetector;

public class RestrictiveWordDetector implements IWordDetector {
    public RestrictiveWordDetector() {
        super();
    }

    public boolean isWordPart(char c) {
        if (Character.isLowerCase(c) || Character.isUpperCase(c) || c == '-')
            return true;
        return false;
    }

    public boolean isWordStart(char c) {
        if (Character.isLowerCase(c) || Character.isUpperCase(c) || c == '%' || c == '/' || c == '*')
            return true;
        return false;
    }
}
