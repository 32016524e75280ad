/*
 * Runs both validators over valid input and over each rejected case, comparing the exact message
 * for each rule. This means the order of checks inside isValid is part of what is tested.
 */
package synetia.common.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import synetia.i18n.Messages;

/** The checks the rename, paste and move dialogs run on what the user types. */
class IbmiNameValidatorTest {

    @Test
    void objectNameFollowsIbmiRules() {
        ObjectNameValidator v = new ObjectNameValidator(Arrays.asList("QRPGLESRC"));
        assertNull(v.isValid("QCLSRC"));
        // After the first character, $, #, @, _ and digits are all accepted.
        assertNull(v.isValid("$MY#SRC@_1"));
        assertNull(v.isValid(" qcllesrc "), "lower case and blanks around are taken as typed in CL");
        // Ten characters is the longest name accepted; the eleven-character name below gets the
        // length message.
        assertNull(v.isValid("ABCDEFGHIJ"));
        assertEquals(Messages.object_name_val_empty, v.isValid("  "));
        assertEquals(Messages.object_name_val_length, v.isValid("ABCDEFGHIJK"));
        assertEquals(Messages.object_name_val_start, v.isValid("1SRC"));
        assertEquals(Messages.object_name_val_start, v.isValid("_SRC"));
        assertEquals(Messages.object_path_val_name_chars, v.isValid("MY-SRC"));
        assertNotNull(v.isValid("qrpglesrc"), "a name already taken is refused in any case");
    }

    @Test
    void pathIsFileOrLibraryAndFile() {
        List<String> current = Arrays.asList("QRPGLESRC", "MYLIB/QRPGLESRC");
        ObjectPathValidator v = new ObjectPathValidator(current);
        assertNull(v.isValid("QCLSRC"));
        // A file refused on its own is accepted under another library, because the whole path is
        // compared.
        assertNull(v.isValid("otherlib/qrpglesrc"));
        assertEquals(Messages.object_path_val_syntax, v.isValid("A/B/C"));
        assertEquals(Messages.object_path_val_lib_empty, v.isValid("/QCLSRC"));
        assertEquals(Messages.object_path_val_lib_start, v.isValid("1LIB/QCLSRC"));
        // The blank fails the character check, which shares its message with the length check.
        assertEquals(Messages.object_path_val_lib_chars, v.isValid("MY LIB/QCLSRC"));
        assertEquals(Messages.object_path_val_name_empty, v.isValid("MYLIB/"));
        assertEquals(Messages.object_path_val_name_start, v.isValid("MYLIB/.SRC"));
        // Eleven characters give the characters message, because the path validator reports length
        // and characters together.
        assertEquals(Messages.object_path_val_name_chars, v.isValid("QRPGLESRC12"));
        assertNotNull(v.isValid("mylib/qrpglesrc"), "the file the members are in is refused");
        // Refused because QRPGLESRC on its own is one of the given paths.
        assertNotNull(v.isValid("QRPGLESRC"));
    }
}
