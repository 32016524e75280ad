/*
 * Holds the proxy host, port and credentials for one target address. The constructor splits an NT
 * domain off the user name, and the getters return the stored values.
 */
package com.calnemex.common.util;

/**
 * The proxy to use for one target address, with optional credentials. A user name written as
 * {@code DOMAIN\\user} carries an NT domain.
 */
public class ProxyInfo {

    private final String proxyHost;
    private final int proxyPort;
    private final String proxyUser;
    private final String proxyPassword;
    private final String proxyDomain;

    public ProxyInfo(String proxyHost, int proxyPort, String user, String password) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        String domain = null;
        if (user != null) {
            int backslash = user.indexOf('\\');
            if (backslash > 0) {
                domain = user.substring(0, backslash);
                user = user.substring(backslash + 1);
            }
        }
        this.proxyUser = user;
        this.proxyDomain = domain;
        this.proxyPassword = password;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public String getProxyDomain() {
        return proxyDomain;
    }

    public boolean isProxyUserSet() {
        return !StringUtils.isEmpty(proxyUser);
    }

    public boolean isProxyDomainSet() {
        return !StringUtils.isEmpty(proxyDomain);
    }
}
