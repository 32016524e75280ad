package com.calnemex.common.httpclient.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpClientUtilsTest {

    /** Self-signed, CN=ibmi.example.com. */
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

    @TempDir
    Path store;

    @Test
    void clientNeedsUri() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> HttpClientUtils.getApacheHttpClient(null));
        assertEquals("URI must be set", e.getMessage());
    }

    @Test
    void hostVerifierAcceptsOnlyHostsWithStoredCertificate() throws Exception {
        Files.writeString(store.resolve("ibmi.example.com.cer"), PEM);
        System.setProperty("calnemex.certificates.dir", store.toString());

        X509HostnameVerifier verifier = HttpClientUtils.getCustomHostVerifier();
        assertTrue(verifier.verify("ibmi.example.com", (SSLSession) null));
        assertFalse(verifier.verify("other.example.org", (SSLSession) null));
    }
}
