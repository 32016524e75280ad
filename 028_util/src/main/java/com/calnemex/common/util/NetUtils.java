package com.calnemex.common.util;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

/**
 * Network helpers.
 */
public final class NetUtils {

    private NetUtils() {}

    /**
     * Returns the HTTP proxy that the JVM's proxy selector chooses for the address (the standard
     * {@code http.proxyHost}/{@code https.proxyHost}, {@code ...proxyPort} and
     * {@code http.nonProxyHosts} properties, or the system settings with
     * {@code java.net.useSystemProxies}), or null for a direct connection. Credentials come from
     * {@code <scheme>.proxyUser} and {@code <scheme>.proxyPassword}.
     */
    public static ProxyInfo getProxyInfo(URI uri) {
        ProxySelector selector = ProxySelector.getDefault();
        // ProxySelector.select rejects a null URI or a URI without scheme, so those cases return
        // null before the call.
        if (uri == null || selector == null || uri.getScheme() == null) {
            return null;
        }
        List<Proxy> proxies = selector.select(uri);
        for (Proxy proxy : proxies) {
            // The first HTTP proxy wins; DIRECT and SOCKS entries are skipped.
            if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
                InetSocketAddress address = (InetSocketAddress) proxy.address();
                String scheme = uri.getScheme().toLowerCase();
                // getHostString gives the configured name without a reverse lookup.
                return new ProxyInfo(address.getHostString(), address.getPort(),
                        System.getProperty(scheme + ".proxyUser"), System.getProperty(scheme + ".proxyPassword"));
            }
        }
        return null;
    }
}
