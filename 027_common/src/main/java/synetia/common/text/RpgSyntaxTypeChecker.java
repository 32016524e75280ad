package synetia.common.text;

/**
 * Tells fully free-form RPG source from fixed/column-bound source.
 */
public final class RpgSyntaxTypeChecker {

    private static final String FULL_FREE = "**FREE";

    private RpgSyntaxTypeChecker() {}

    /**
     * True when the source starts with the {@code **FREE} directive in column 1 of its first line
     * (any case), which makes the whole member fully free-form.
     */
    public static boolean isFullFree(String source) {
        // ignoreCase makes "**free" count. A leading blank, a source shorter than six characters,
        // or null gives false.
        return source != null && source.regionMatches(true, 0, FULL_FREE, 0, FULL_FREE.length());
    }
}
