package com.calnemex.common.ssl;

import javax.net.ssl.TrustManager;

/**
 * Gives the trust manager that replaces {@link CustomX509TrustManager}: a class named by the system
 * property {@code calnemex.trustManager} (public, with a no-argument constructor).
 */
public final class CustomTrustManagerUtils {

    /**
     * Blank or whitespace-only values count as unset, so both give null instead of a failed class
     * lookup.
     */
    private static final String TRUST_MANAGER_PROPERTY = "calnemex.trustManager";

    private CustomTrustManagerUtils() {}

    /**
     * @return a new instance of the configured trust manager, or null when none is configured
     * @throws IllegalStateException when the configured class is no usable trust manager
     */
    public static Object getCustomTrustManagerInstance() {
        String className = System.getProperty(TRUST_MANAGER_PROPERTY);
        if (className == null || className.trim().isEmpty()) {
            return null;
        }
        try {
            // getConstructor finds only public constructors, so the class needs a public
            // no-argument one; the trimmed name is the one loaded.
            Object instance = Class.forName(className.trim()).getConstructor().newInstance();
            // Checked here so a wrong class fails when it is created, not later during SSL setup.
            if (!(instance instanceof TrustManager)) {
                throw new IllegalStateException(className + " is not a " + TrustManager.class.getName());
            }
            return instance;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create trust manager " + className, e);
        }
    }
}
