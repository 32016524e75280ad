/*
 * Stand-in for com.myjavatools.lib.Strings of the myjavatools library (not on Maven Central):
 * only the members this project calls, written anew from the callers.
 */
package com.myjavatools.lib;

public final class Strings {

    private Strings() {}

    /** True for null and "". */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** The parts joined with the separator; null parts count as "", a null array gives "". */
    public static String join(String separator, String[] parts) {
        if (parts == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(parts[i] == null ? "" : parts[i]);
        }
        return sb.toString();
    }
}
