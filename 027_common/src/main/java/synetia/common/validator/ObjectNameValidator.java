package synetia.common.validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.osgi.util.NLS;

import synetia.i18n.Messages;

/**
 * Checks a name typed for an IBM i object or member: 1 to 10 characters, starting with A-Z, $, #
 * or @, then also 0-9, _ and . (lower case is taken as upper case, blanks around it are ignored),
 * and none of the names already taken.
 */
public class ObjectNameValidator implements IInputValidator {

    private final List<String> existingNames = new ArrayList<>();

    /** @param existingNames names that are taken (compared without regard to case) */
    public ObjectNameValidator(Collection<String> existingNames) {
        if (existingNames != null) {
            for (String n : existingNames) {
                if (n != null) {
                    // Stored trimmed and upper-case so contains matches the normalized input.
                    this.existingNames.add(n.trim().toUpperCase(Locale.ROOT));
                }
            }
        }
    }

    /** @return null when the name is valid, else the reason */
    @Override
    public String isValid(String newText) {
        // Null counts as empty. The length is counted after trimming.
        String name = newText == null ? "" : newText.trim().toUpperCase(Locale.ROOT);
        if (name.isEmpty()) {
            return Messages.object_name_val_empty;
        }
        // The check order picks the message, e.g. "1ABCDEFGHIJK" reports the length, not the
        // start.
        if (name.length() > 10) {
            return Messages.object_name_val_length;
        }
        if (!IbmiNames.isStartChar(name.charAt(0))) {
            return Messages.object_name_val_start;
        }
        if (!IbmiNames.hasOnlyNameChars(name)) {
            return Messages.object_path_val_name_chars;
        }
        // The taken check runs last, so only an otherwise valid name gets the "exists" message.
        if (existingNames.contains(name)) {
            return NLS.bind(Messages.object_name_val_exists, name);
        }
        return null;
    }
}
