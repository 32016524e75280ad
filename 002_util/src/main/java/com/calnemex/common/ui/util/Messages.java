/*
 * Holds the localized strings for this package. The static initializer has NLS fill each public
 * static String field from the properties bundle named by BUNDLE_NAME, matching keys to field
 * names. The fields are read directly, and the SSL preference page joins several of them into
 * String.format patterns.
 */
package com.calnemex.common.ui.util;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

    private static final String BUNDLE_NAME = "com.calnemex.common.ui.util.messages"; //$NON-NLS-1$

    /**
     * Each field name must match a key in the properties file exactly, so renaming a field breaks
     * its lookup.
     */
    public static String SPP_0;
    public static String SPP_1;
    public static String SPP_10;
    public static String SPP_11;
    public static String SPP_12;
    public static String SPP_13;
    public static String SPP_14;
    public static String SPP_15;
    public static String SPP_16;
    public static String SPP_17;
    public static String SPP_18;
    public static String SPP_19;
    public static String SPP_2;
    public static String SPP_20;
    public static String SPP_21;
    public static String SPP_22;
    public static String SPP_3;
    public static String SPP_4;
    public static String SPP_Add;
    public static String SPP_6;
    public static String SPP_7;
    public static String SPP_8;
    public static String SPP_9;
    public static String UiUtils_confirmation;
    public static String UiUtils_error;
    public static String UiUtils_information;
    public static String UiUtils_question;
    public static String UiUtils_warning;

    static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {}
}
