/*
 * Checks the host verifier from HttpClientUtils against a certificate directory named by the
 * system property calnemex.certificates.dir. Two host files there hold the same certificate, and a
 * proxied SSL session presents it. The test expects a host to be accepted only when it has a file
 * in that directory and the presented certificate carries its name. A file alone, or no file at
 * all, is expected to be rejected.
 */
package com.calnemex.common.httpclient.lib;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A trusted host is accepted only when the certificate it presents is issued for its name. */
class HttpClientUtilsTest {

    /** Self-signed, CN=ibmi.example.com, SAN dns:ibmi.example.com, dns:*.dev.example.com, ip:10.1.2.3. */
    static final String PEM =
            "-----BEGIN CERTIFICATE-----\n"
            + "MIIBhjCCASugAwIBAgIISsVv+RnOOsMwCgYIKoZIzj0EAwIwGzEZMBcGA1UEAxMQ\n"
            + "aWJtaS5leGFtcGxlLmNvbTAgFw0yNjEyMTIyMjI4NTdaGA8yMTI2MTExODIyMjg1\n"
            + "N1owGzEZMBcGA1UEAxMQaWJtaS5leGFtcGxlLmNvbTBZMBMGByqGSM49AgEGCCqG\n"
            + "SM49AwEHA0IABLpXsW4thX3QciTAixz8FHQPpWpXKoledHoOF9rQN9D7UwZaU+Kg\n"
            + "IKztAgzJEJ6b7NgULyfPQmwYJvfDopGF362jVzBVMB0GA1UdDgQWBBTSzNbo7irr\n"
            + "z4b8QbNa7ju0L9PYBTA0BgNVHREELTArghBpYm1pLmV4YW1wbGUuY29tghEqLmRl\n"
            + "di5leGFtcGxlLmNvbYcECgECAzAKBggqhkjOPQQDAgNJADBGAiEAhqg9SDK3Ai5X\n"
            + "/OUwJ1fIhlpfrAQL+nq0VbS/E5ZMEs0CIQCMZFE/EY8wiO86Ux5AdCQCUPJxRqek\n"
            + "9SlwEjs6o4u6fA==\n"
            + "-----END CERTIFICATE-----\n";

    /**
     * JUnit creates this directory for the test and deletes it afterwards.
     */
    @TempDir
    Path tmp;

    @Test
    void trustedHostMustMatchPresentedCertificate() throws Exception {
        // Parses the PEM text into the certificate that is written to both files and presented by
        // the session.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(PEM.getBytes(StandardCharsets.US_ASCII)));
        // Set before the verifier is obtained. The property is not cleared afterwards, so later
        // tests in the same JVM still see this directory.
        System.setProperty("calnemex.certificates.dir", tmp.toString());
        // Files are named after the host plus .cer and hold the DER encoding of the certificate.
        Files.write(tmp.resolve("ibmi.example.com.cer"), cert.getEncoded());
        // other.example.com gets the very same certificate, so only the name check can tell the
        // two hosts apart.
        Files.write(tmp.resolve("other.example.com.cer"), cert.getEncoded());
        // The proxy answers getPeerCertificates with the one certificate and returns null for
        // every other method.
        SSLSession session = (SSLSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SSLSession.class },
                (p, m, a) -> "getPeerCertificates".equals(m.getName()) ? new Certificate[] { cert } : null);

        X509HostnameVerifier verifier = HttpClientUtils.getCustomHostVerifier();
        assertTrue(verifier.verify("ibmi.example.com", session));
        assertFalse(verifier.verify("other.example.com", session), "trusted, but the certificate names another host");
        // This host has no certificate file in the directory.
        assertFalse(verifier.verify("unknown.example.com", session));
    }
}
