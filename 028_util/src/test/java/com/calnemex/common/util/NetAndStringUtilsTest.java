package com.calnemex.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;

import org.junit.jupiter.api.Test;

class NetAndStringUtilsTest {

    @Test
    void extractMessageFallsBackToCauseThenClassName() {
        assertEquals("disk full", StringUtils.extractMessage(new IOException("disk full")));
        // The outer exception has a null message, so the loop goes on to the cause and returns
        // "inner".
        assertEquals("inner", StringUtils.extractMessage(new RuntimeException(null, new IOException("inner"))));
        // There is no message and no cause, so the loop ends and the simple class name is
        // returned.
        assertEquals("IllegalStateException", StringUtils.extractMessage(new IllegalStateException()));
        assertEquals("", StringUtils.extractMessage(null));
    }

    @Test
    void validateRejectsNullWithMessage() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> Validate.isNotNull(null, "URI must be set"));
        assertEquals("URI must be set", e.getMessage());
    }

    @Test
    void proxyComesFromSchemePropertiesWithDomainUserAndNonProxyHosts() {
        String[] keys = { "https.proxyHost", "https.proxyPort", "https.proxyUser", "https.proxyPassword",
                "http.nonProxyHosts" };
        try {
            System.setProperty("https.proxyHost", "proxy.corp");
            System.setProperty("https.proxyPort", "3128");
            // The Java literal is CORP\jdoe, which the proxy info is expected to split into domain
            // "CORP" and user "jdoe".
            System.setProperty("https.proxyUser", "CORP\\jdoe");
            System.setProperty("https.proxyPassword", "pw");
            // The non-proxy list is read from the http.* key even for an https URI.
            System.setProperty("http.nonProxyHosts", "*.internal");

            ProxyInfo info = NetUtils.getProxyInfo(URI.create("https://api.example.com/x"));
            assertEquals("proxy.corp", info.getProxyHost());
            assertEquals(3128, info.getProxyPort());
            assertTrue(info.isProxyUserSet());
            assertTrue(info.isProxyDomainSet());
            assertEquals("CORP", info.getProxyDomain());
            assertEquals("jdoe", info.getProxyUser());

            // "host.internal" matches "*.internal", so no proxy is returned.
            assertNull(NetUtils.getProxyInfo(URI.create("https://host.internal/")));
            // An http URI looks at the http.* proxy properties, and none of them are set.
            assertNull(NetUtils.getProxyInfo(URI.create("http://api.example.com/")), "no http proxy set");

            // Without a backslash the whole value is the user and no domain is set.
            System.setProperty("https.proxyUser", "jdoe");
            assertFalse(NetUtils.getProxyInfo(URI.create("https://api.example.com/")).isProxyDomainSet());
        } finally {
            for (String k : keys) {
                System.clearProperty(k);
            }
        }
    }
}
