package com.calnemex.common.ssl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLContext;

/**
 * Reads X.509 certificates and keeps the trusted hosts: one certificate file per host name
 * ({@code <host>.cer}, a leading {@code *} stored as {@code _wildcard_}) in the folder named by the
 * system property {@code calnemex.certificates.dir}, by default {@code ~/.synetia/certificates}.
 */
public final class CertificateUtils {

    /** File dialog filters for certificate files. */
    public static final String[] X509CERT_WILDCARD_EXTENSIONS = { "*.cer;*.crt;*.pem;*.der", "*.*" };

    private static final String SUFFIX = ".cer";
    private static final String WILDCARD_FILE_PREFIX = "_wildcard_";
    /**
     * X.509 GeneralName tags: 2 is a DNS name, 7 an IP address. Java lists each alternative name
     * as a list of tag and value.
     */
    private static final int SAN_DNS = 2;
    private static final int SAN_IP = 7;

    /** Host name (lower case) to certificate; loaded from the folder on first use. */
    private static Map<String, X509Certificate> trustedHosts;

    private CertificateUtils() {}

    public static String getRemainCertificatesPath() {
        String dir = System.getProperty("calnemex.certificates.dir");
        // An empty property counts as unset.
        if (dir == null || dir.isEmpty()) {
            dir = System.getProperty("user.home") + File.separator + ".synetia" + File.separator + "certificates";
        }
        // Absolute, so it equals the parent of files created under it, as the check when adding
        // needs.
        return new File(dir).getAbsolutePath();
    }

    public static X509Certificate createX509CertificateFromFile(File file) throws IOException, CertificateException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            // Reads the first certificate, PEM or DER. Other content fails with
            // CertificateException, or ClassCastException at the cast.
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /** The first common name of the subject, then the DNS and IP entries of the subject alternative names. */
    public static String[] getCertificateHostNames(X509Certificate certificate) {
        // Keeps the common name first and drops repeats, e.g. a common name also listed as a DNS
        // entry.
        Set<String> names = new LinkedHashSet<>();
        String cn = getFirstCommonNameFromSubject(certificate);
        if (cn != null && !cn.isEmpty()) {
            names.add(cn);
        }
        names.addAll(getSubjectAltNames(certificate, SAN_DNS));
        names.addAll(getSubjectAltNames(certificate, SAN_IP));
        return names.toArray(new String[0]);
    }

    public static String[] getDnsNamesFromSubjectAltName(X509Certificate certificate) {
        return getSubjectAltNames(certificate, SAN_DNS).toArray(new String[0]);
    }

    /** The first IP address entry of the subject alternative names, or null. */
    public static String getIpAddressFromSubjectAltName(X509Certificate certificate) {
        List<String> ips = getSubjectAltNames(certificate, SAN_IP);
        return ips.isEmpty() ? null : ips.get(0);
    }

    public static String getFirstCommonNameFromSubject(X509Certificate certificate) {
        try {
            LdapName name = new LdapName(certificate.getSubjectX500Principal().getName());
            // getRdns lists RDNs right to left of the printed name, so with several CNs the last
            // printed one is returned.
            for (Rdn rdn : name.getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return String.valueOf(rdn.getValue());
                }
            }
        } catch (InvalidNameException e) {
            // no readable subject: no common name
        }
        return null;
    }

    public static String getCertificateIssuerDN(X509Certificate certificate) {
        return certificate.getIssuerX500Principal().getName();
    }

    public static Date getCertificateExpirationDate(X509Certificate certificate) {
        return certificate.getNotAfter();
    }

    /** True when issuer and subject are the same and the certificate's own key verifies it. */
    public static boolean isSelfSigned(X509Certificate certificate) {
        // Matching names alone is not enough; the signature must also verify with the
        // certificate's own key.
        if (!certificate.getIssuerX500Principal().equals(certificate.getSubjectX500Principal())) {
            return false;
        }
        try {
            certificate.verify(certificate.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    public static String getCertificateSignatureAlgorithmName(X509Certificate certificate) {
        return certificate.getSigAlgName();
    }

    /** Key size in bits, or -1 for a key type of unknown size. */
    public static int getCertificatePublicKeyLength(X509Certificate certificate) {
        PublicKey key = certificate.getPublicKey();
        if (key instanceof RSAKey) {
            return ((RSAKey) key).getModulus().bitLength();
        }
        if (key instanceof ECKey) {
            // The curve order's bit length, e.g. 256 for a P-256 key.
            return ((ECKey) key).getParams().getOrder().bitLength();
        }
        if (key instanceof DSAKey) {
            return ((DSAKey) key).getParams().getP().bitLength();
        }
        return -1;
    }

    public static synchronized Map<String, X509Certificate> getTrustedHostsWithCertificates() {
        // A copy sorted by host, so callers cannot change the store.
        return new TreeMap<>(store());
    }

    /**
     * True when the host, or a wildcard entry ({@code *.example.com} for {@code a.example.com}), is
     * listed as trusted.
     */
    public static synchronized boolean isTrustedHost(String hostName) {
        if (hostName == null || hostName.isEmpty()) {
            return false;
        }
        // Keys are lower case, so the lookup is too.
        String host = hostName.toLowerCase(Locale.ROOT);
        if (store().containsKey(host)) {
            return true;
        }
        int dot = host.indexOf('.');
        // Only one level: "a.example.com" checks "*.example.com", and "a.b.example.com" checks
        // "*.b.example.com". dot > 0 skips names starting with a dot.
        return dot > 0 && store().containsKey("*" + host.substring(dot));
    }

    /** True when the certificate is stored for one of the trusted hosts. */
    static synchronized boolean isTrustedCertificate(X509Certificate certificate) {
        // Certificate equality compares the encoded form, so a copy read from another file
        // matches.
        return store().containsValue(certificate);
    }

    /**
     * Trusts every host name of the certificate in the file, storing a copy of the certificate per
     * host.
     *
     * @throws CertificateException when the file holds no certificate or one without host names
     */
    public static synchronized void addCertificateTrustedHostFromFile(File file) throws IOException, CertificateException {
        X509Certificate certificate = createX509CertificateFromFile(file);
        String[] hosts = getCertificateHostNames(certificate);
        // Throws before the folder is created, so nothing is stored.
        if (hosts.length == 0) {
            throw new CertificateException("The certificate names no host: " + file);
        }
        File dir = new File(getRemainCertificatesPath());
        Files.createDirectories(dir.toPath());
        for (String host : hosts) {
            String key = host.toLowerCase(Locale.ROOT);
            File target = new File(dir, toFileName(key));
            // Skips a host whose file would land outside the folder, e.g. a name containing a
            // separator.
            if (!dir.equals(target.getParentFile())) {
                continue;
            }
            // Overwrites an earlier file for the same host. If a write fails, hosts handled before
            // it stay trusted.
            Files.write(target.toPath(), certificate.getEncoded());
            store().put(key, certificate);
        }
    }

    /**
     * Stops trusting the host. With {@code deleteCertificateFile} its stored certificate file is
     * deleted too, otherwise the host is trusted again on the next start.
     *
     * @return false when the host was not trusted or its file could not be deleted
     */
    public static synchronized boolean removeTrustedHost(String hostName, boolean deleteCertificateFile) {
        // Null is looked up as the empty name.
        String key = hostName == null ? "" : hostName.toLowerCase(Locale.ROOT);
        if (store().remove(key) == null) {
            return false;
        }
        if (deleteCertificateFile) {
            File file = new File(getRemainCertificatesPath(), toFileName(key));
            // A file already gone counts as deleted.
            return !file.exists() || file.delete();
        }
        return true;
    }

    public static String getDefaultSSLContextProtocol() {
        return "TLS";
    }

    /** TLSv1.3 and TLSv1.2, as far as this JVM supports them. */
    public static String[] getSupportedSSLProtocols() {
        List<String> supported;
        try {
            supported = Arrays.asList(SSLContext.getDefault().getSupportedSSLParameters().getProtocols());
        } catch (GeneralSecurityException e) {
            // Without a default context, TLSv1.2 is assumed.
            supported = Arrays.asList("TLSv1.2");
        }
        List<String> protocols = new ArrayList<>();
        // Newest first. The result is empty when the JVM supports neither.
        for (String p : new String[] { "TLSv1.3", "TLSv1.2" }) {
            if (supported.contains(p)) {
                protocols.add(p);
            }
        }
        return protocols.toArray(new String[0]);
    }

    private static Map<String, X509Certificate> store() {
        // Loaded once per run; files added or removed on disk later are not seen. Only
        // synchronized methods call this, which keeps the lazy load single.
        if (trustedHosts == null) {
            trustedHosts = new TreeMap<>();
            // Only ".cer" files count. A missing folder gives null here and an empty store.
            File[] files = new File(getRemainCertificatesPath()).listFiles((d, n) -> n.endsWith(SUFFIX));
            if (files != null) {
                for (File f : files) {
                    try {
                        trustedHosts.put(fromFileName(f.getName()), createX509CertificateFromFile(f));
                    } catch (IOException | CertificateException | ClassCastException e) {
                        // an unreadable file trusts nobody
                    }
                }
            }
        }
        return trustedHosts;
    }

    private static String toFileName(String host) {
        // "*.example.com" is stored as "_wildcard_.example.com.cer"; fromFileName reverses it.
        return (host.startsWith("*") ? WILDCARD_FILE_PREFIX + host.substring(1) : host) + SUFFIX;
    }

    private static String fromFileName(String fileName) {
        String host = fileName.substring(0, fileName.length() - SUFFIX.length());
        return host.startsWith(WILDCARD_FILE_PREFIX) ? "*" + host.substring(WILDCARD_FILE_PREFIX.length()) : host;
    }

    private static List<String> getSubjectAltNames(X509Certificate certificate, int type) {
        List<String> names = new ArrayList<>();
        try {
            Collection<List<?>> alt = certificate.getSubjectAlternativeNames();
            if (alt != null) {
                for (List<?> entry : alt) {
                    // Skips entries of another tag and non-text values, which come as byte arrays.
                    if (entry.size() >= 2 && entry.get(0) instanceof Integer && (Integer) entry.get(0) == type
                            && entry.get(1) instanceof String) {
                        names.add((String) entry.get(1));
                    }
                }
            }
        } catch (CertificateParsingException e) {
            // unreadable extension: no alternative names
        }
        return names;
    }
}
