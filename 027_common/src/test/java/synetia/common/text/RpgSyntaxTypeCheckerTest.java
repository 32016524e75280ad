/*
 * Checks that only text starting with **FREE in column one counts as fully free-form, in either
 * case and before either line ending. A leading blank, a shortened directive, fixed-form lines and
 * null do not count.
 */
package synetia.common.text;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RpgSyntaxTypeCheckerTest {

    @Test
    void fullFreeOnlyWithDirectiveInColumnOne() {
        assertTrue(RpgSyntaxTypeChecker.isFullFree("**FREE\ndcl-s x int(10);"));
        assertTrue(RpgSyntaxTypeChecker.isFullFree("**free\r\nctl-opt main(x);"));
        assertFalse(RpgSyntaxTypeChecker.isFullFree("     H DFTACTGRP(*NO)\n"));
        assertFalse(RpgSyntaxTypeChecker.isFullFree(" **FREE\n"));
        assertFalse(RpgSyntaxTypeChecker.isFullFree("**FRE"));
        assertFalse(RpgSyntaxTypeChecker.isFullFree(null));
    }
}
