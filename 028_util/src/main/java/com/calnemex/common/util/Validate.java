package com.calnemex.common.util;

/**
 * Argument checks that fail with an {@link IllegalArgumentException}.
 */
public final class Validate {

    private Validate() {}

    /**
     * @throws IllegalArgumentException with the given message when the object is null
     */
    public static void isNotNull(Object object, String message) {
        // Only null fails; empty strings and other values pass.
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }
}
