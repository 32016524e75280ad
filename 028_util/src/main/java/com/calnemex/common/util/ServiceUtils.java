package com.calnemex.common.util;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Looks up OSGi services on behalf of a class, through the context of the bundle that loaded it.
 */
public final class ServiceUtils {

    private ServiceUtils() {}

    /**
     * Returns the highest ranked service registered under the given type, or null when the caller
     * is not loaded by a started bundle or no such service is registered.
     */
    public static <T> T getOSGiService(Class<?> caller, Class<T> serviceType) {
        // Null when the class was not loaded by an OSGi bundle, e.g. in a plain unit test.
        Bundle bundle = FrameworkUtil.getBundle(caller);
        if (bundle == null) {
            return null;
        }
        // Null when the bundle is not started.
        BundleContext context = bundle.getBundleContext();
        if (context == null) {
            return null;
        }
        ServiceReference<T> reference = context.getServiceReference(serviceType);
        // getService can still return null if the service was unregistered after the reference was
        // taken.
        return reference == null ? null : context.getService(reference);
    }
}
