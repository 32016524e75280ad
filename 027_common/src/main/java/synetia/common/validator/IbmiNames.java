/*
 * Character rules for unquoted upper-case names, used by ObjectNameValidator and
 * ObjectPathValidator. Callers upper-case the text first, so lower-case letters fail both checks
 * here.
 */
package synetia.common.validator;

/**
 * The characters of an unquoted IBM i name (upper case).
 */
final class IbmiNames {

    private IbmiNames() {}

    static boolean isStartChar(char c) {
        return (c >= 'A' && c <= 'Z') || c == '$' || c == '#' || c == '@';
    }

    static boolean hasOnlyNameChars(String name) {
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!isStartChar(c) && !(c >= '0' && c <= '9') && c != '_' && c != '.') {
                return false;
            }
        }
        return true;
    }
}
