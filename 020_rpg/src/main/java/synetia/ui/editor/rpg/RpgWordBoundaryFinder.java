/*
 * Finds the word around an offset, with words delimited by the characters in boundaryChars, and
 * returns it as a Region. A null or blank string, or an offset at or past the end, gives null.
 */
package synetia.ui.editor.rpg;

import java.util.Arrays;
import java.util.List;

import synetia.ui.editor.WordBoundaryFinder;

import org.eclipse.jface.text.Region;

public class RpgWordBoundaryFinder implements WordBoundaryFinder {

    List<Character> boundaryChars = Arrays.asList(new Character[] { ' ', '(', ')', ':', ';', '.', '-', '+', '*', '/',
            '\'', '=' });

    @Override
    public Region findBoundary(String s, int offset) throws Exception {
        if (s == null || s.trim().isEmpty()) {
            return null;
        } else if (offset >= s.length()) {
            return null;
        }

        int left = offset;
        int right = offset;

        if (offset > 0) {
            // Scans left including the offset itself; if that character is a boundary, left
            // stays at offset and the region has length zero.
            for (int x = offset; x >= 0; x--) {
                char c = s.charAt(x);
                if (boundaryChars.contains(c)) {
                    left = x == offset ? x : x + 1;
                    break;
                } else if (x == 0) {
                    left = 0;
                }
            }
        }

        int length = s.length();
        for (int x = offset; x < length; x++) {
            char c = s.charAt(x);
            if (boundaryChars.contains(c)) {
                right = x - 1;
                break;
            } else if (x == length - 1) {
                right = length - 1;
            }
        }
        // For "ab(cd" at offset 3, the left scan stops at '(' so left is 3 and the right scan
        // reaches the end so right is 4, giving Region(3, 2); a boundary at offset gives length
        // zero.
        return new Region(left, (right - left) + 1);
    }
}
