package com.calnemex.common.util;

/**
 * String helpers shared by the common bundles.
 */
public final class StringUtils {

    private StringUtils() {}

    /** True for null and "". */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * The text to show for a throwable: its own message, else the first message found down its
     * cause chain, else the simple class name of the throwable. Null gives "".
     */
    public static String extractMessage(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        // Stops when a throwable is its own cause, so that link is not followed forever.
        for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause()) {
            String message = t.getLocalizedMessage();
            // Blank messages are skipped: a message of "  " falls through to the cause.
            if (message != null && !message.trim().isEmpty()) {
                return message;
            }
        }
        // The class name of the outermost throwable, not of any cause.
        return throwable.getClass().getSimpleName();
    }
}
