package com.calnemex.common.ui.util;

import org.eclipse.swt.graphics.RGB;

public class ColorUtils {

    /** The zero character */
    private static final String ZERO = "0"; //$NON-NLS-1$

    /**
     * Converts a RGB value to a hexadecimal value.
     * 
     * @param rgb The RGB value to be converted to hexadecimal.
     * 
     * @return The converted RGB value.
     */
    public static String convertRgbToHexadecimal(RGB rgb) {

        // Each channel is 0 to 255, giving one or two hex digits; single digits are padded so the
        // result is always six characters, e.g. RGB(10, 255, 0) becomes 0AFF00.
        String red = Integer.toString(rgb.red, 16);
        if (red.length() == 1) {
            red = ZERO + red;
        }

        String green = Integer.toString(rgb.green, 16);
        if (green.length() == 1) {
            green = ZERO + green;
        }

        String blue = Integer.toString(rgb.blue, 16);
        if (blue.length() == 1) {
            blue = ZERO + blue;
        }

        return (red + green + blue).toUpperCase();
    }

    /* private constructor */
    private ColorUtils() {}
}
