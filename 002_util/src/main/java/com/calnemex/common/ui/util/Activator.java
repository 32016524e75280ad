/*
 * Plug-in activator that, while the bundle runs, keeps the bundle context and plug-in instance in
 * static fields and registers a CommonMessageServiceImpl as the ICommonMessageService. stop
 * unregisters that service and clears both statics, so getDefault, getContext and getProperty
 * return null afterwards.
 */
package com.calnemex.common.ui.util;

import com.calnemex.common.util.models.ICommonMessageService;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activator class controls the plug-in life cycle.
 */
public class Activator extends AbstractUIPlugin {
    private static final Logger logger = LoggerFactory.getLogger(Activator.class);

    public static final String PLUGIN_ID = "com.calnemex.ui.util";

    private static Activator plugin;
    private static BundleContext context;
    
    private ServiceRegistration<ICommonMessageService> messageService;

    public void start(BundleContext bundleContext) throws Exception {
        // The context is stored first because the registered service looks up the bundle name
        // through getContext when it shows a message.
        Activator.context = bundleContext;
        Activator.plugin = this;
        // The registration is kept so stop can unregister this same service.
        messageService = context.registerService(ICommonMessageService.class, new CommonMessageServiceImpl(), null);
        logger.info("registered Common-message-service: " + ICommonMessageService.class.getSimpleName());
    }

    public static Activator getDefault() {
        return plugin;
    }

    public static BundleContext getContext() {
        return context;
    }

    public void stop(BundleContext context) throws Exception {
        messageService.unregister();
        Activator.plugin = null;
        Activator.context = null;
    }
    
    /**
     * Returns null when the bundle is not started, instead of failing.
     */
    public static synchronized String getProperty(String key) {
        if (Activator.context != null) {
            return Activator.context.getProperty(key);
        } else {
            return null;
        }
    }
}
