/*
 * Checks the certificate helpers against one self-signed certificate. The PEM text is written to a
 * temporary file and read back, and the test checks the host names, IP address, self-signature and
 * key length taken from it. It then checks that adding the file trusts exactly the hosts the
 * certificate names, wildcards included, and that removing one host leaves the others stored.
 */
package com.calnemex.common.ssl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateUtilsTest {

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
     * JUnit gives each test a new temporary folder, so the store and the PEM file start empty
     * every run.
     */
    @TempDir
    Path tmp;

    @Test
    void addedCertificateTrustsItsHostsUntilRemoved() throws Exception {
        // Points the certificate store at a subfolder of the temporary folder, so adding and
        // removing hosts never touches a real store.
        System.setProperty("calnemex.certificates.dir", tmp.resolve("store").toString());
        File file = tmp.resolve("host.pem").toFile();
        Files.writeString(file.toPath(), PEM);

        X509Certificate cert = CertificateUtils.createX509CertificateFromFile(file);
        // The expected order is the common name first, then the remaining alternative names as
        // listed, with the IP entry last.
        assertArrayEquals(new String[] { "ibmi.example.com", "*.dev.example.com", "10.1.2.3" },
                CertificateUtils.getCertificateHostNames(cert));
        assertEquals("10.1.2.3", CertificateUtils.getIpAddressFromSubjectAltName(cert));
        assertTrue(CertificateUtils.isSelfSigned(cert));
        assertEquals(256, CertificateUtils.getCertificatePublicKeyLength(cert));

        // Before the add this must be false, which shows the store starts empty.
        assertFalse(CertificateUtils.isTrustedHost("ibmi.example.com"));
        CertificateUtils.addCertificateTrustedHostFromFile(file);
        // Mixed case is used on purpose: host matching is expected to ignore case.
        assertTrue(CertificateUtils.isTrustedHost("IBMI.example.com"));
        // "*.dev.example.com" must match one extra label ("build"), but not two ("a.b") and not
        // the bare parent domain, as the next two asserts show.
        assertTrue(CertificateUtils.isTrustedHost("build.dev.example.com"), "wildcard covers one label");
        assertFalse(CertificateUtils.isTrustedHost("a.b.dev.example.com"));
        assertFalse(CertificateUtils.isTrustedHost("example.com"));
        // The stored file name is expected to write the "*" label as "_wildcard_", since the name
        // comes from the host.
        assertTrue(new File(CertificateUtils.getRemainCertificatesPath(), "_wildcard_.dev.example.com.cer").isFile());

        // The second removal of the same host must report false, and the two other hosts of the
        // certificate must remain.
        assertTrue(CertificateUtils.removeTrustedHost("ibmi.example.com", true));
        assertFalse(CertificateUtils.isTrustedHost("ibmi.example.com"));
        assertFalse(CertificateUtils.removeTrustedHost("ibmi.example.com", true));
        assertEquals(2, CertificateUtils.getTrustedHostsWithCertificates().size());
    }
}
