package synetia.common.validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.osgi.util.NLS;

import synetia.i18n.Messages;

/**
 * Checks a destination typed as {@code FILE} or {@code LIBRARY/FILE}: each part a valid IBM i name
 * (see {@link ObjectNameValidator}), and the path none of the given ones (e.g. where the members
 * already are).
 */
public class ObjectPathValidator implements IInputValidator {

    private final List<String> negativePaths = new ArrayList<>();

    /** @param negativePaths paths ({@code FILE} or {@code LIB/FILE}) that are not accepted */
    public ObjectPathValidator(Collection<String> negativePaths) {
        if (negativePaths != null) {
            for (String p : negativePaths) {
                if (p != null) {
                    // Stored trimmed and upper-case so the typed path can be compared as text.
                    this.negativePaths.add(p.trim().toUpperCase(Locale.ROOT));
                }
            }
        }
    }

    /** @return null when the path is valid, else the reason */
    @Override
    public String isValid(String newText) {
        String path = newText == null ? "" : newText.trim().toUpperCase(Locale.ROOT);
        // Limit -1 keeps empty trailing parts, so "MYLIB/" reports an empty name instead of
        // reading as "MYLIB". Empty input gives one empty part.
        String[] parts = path.split("/", -1);
        if (parts.length > 2) {
            return Messages.object_path_val_syntax;
        }
        // The last part is the file name whether one or two parts were typed.
        String name = parts[parts.length - 1].trim();
        if (parts.length == 2) {
            // The library is checked before the name, so its message comes first.
            String library = parts[0].trim();
            if (library.isEmpty()) {
                return Messages.object_path_val_lib_empty;
            }
            if (!IbmiNames.isStartChar(library.charAt(0))) {
                return Messages.object_path_val_lib_start;
            }
            if (library.length() > 10 || !IbmiNames.hasOnlyNameChars(library)) {
                return Messages.object_path_val_lib_chars;
            }
        }
        if (name.isEmpty()) {
            return Messages.object_path_val_name_empty;
        }
        if (!IbmiNames.isStartChar(name.charAt(0))) {
            return Messages.object_path_val_name_start;
        }
        if (name.length() > 10 || !IbmiNames.hasOnlyNameChars(name)) {
            return Messages.object_path_val_name_chars;
        }
        // Compared as whole text: "QRPGLESRC" and "MYLIB/QRPGLESRC" are separate entries, so both
        // forms must be listed to refuse both.
        if (negativePaths.contains(path)) {
            return NLS.bind(Messages.object_path_val_name_exists, path);
        }
        return null;
    }
}
