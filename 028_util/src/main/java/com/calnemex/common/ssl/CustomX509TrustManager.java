/*
 * Wraps the first X509 trust manager from the default TrustManagerFactory. Client checks go
 * straight to it. A server chain the default rejects is still accepted when its first certificate
 * equals one stored by CertificateUtils and is within its validity dates; otherwise the original
 * exception is rethrown. Accepted issuers are the default ones plus every stored certificate.
 */
package com.calnemex.common.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the JVM's default trust store trusts, and in addition a server whose certificate is
 * stored for a trusted host (see {@link CertificateUtils}), e.g. a self-signed one.
 */
public class CustomX509TrustManager implements X509TrustManager {

    private final X509TrustManager defaultTrustManager;

    public CustomX509TrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory use the JVM's default trust store.
            factory.init((KeyStore) null);
            X509TrustManager found = null;
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    found = (X509TrustManager) tm;
                    break;
                }
            }
            if (found == null) {
                throw new IllegalStateException("No default X509 trust manager");
            }
            defaultTrustManager = found;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        defaultTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            defaultTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            // X509Certificate equality compares the encoded forms, so only a byte-identical stored
            // copy matches the first certificate.
            if (chain == null || chain.length == 0 || !CertificateUtils.isTrustedCertificate(chain[0])) {
                throw e;
            }
            // An expired or not yet valid certificate throws a subclass of CertificateException,
            // so it is refused even when it is stored.
            chain[0].checkValidity();
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // The set removes stored certificates that are also in the default store and keeps the
        // default issuers first.
        Set<X509Certificate> issuers = new LinkedHashSet<>(Arrays.asList(defaultTrustManager.getAcceptedIssuers()));
        issuers.addAll(CertificateUtils.getTrustedHostsWithCertificates().values());
        return issuers.toArray(new X509Certificate[0]);
    }
}
