/*
 * Builds Apache HttpClient clients whose HTTPS connections use a trust manager from
 * CustomTrustManagerUtils and a host name verifier that accepts a server only if CertificateUtils
 * lists it as trusted and its certificate matches the name. createHttpClient asks NetUtils for
 * proxy settings of the target URI and, when there are any, routes requests through that proxy
 * with optional basic or NT credentials. All clients share the same redirect and timeout settings.
 * getApacheHttpClient wraps this and, if building fails, returns a client without proxy or custom
 * SSL.
 */
package com.calnemex.common.httpclient.lib;

import com.calnemex.common.ssl.CertificateUtils;
import com.calnemex.common.ssl.CustomTrustManagerUtils;
import com.calnemex.common.ssl.CustomX509TrustManager;
import com.calnemex.common.util.NetUtils;
import com.calnemex.common.util.ProxyInfo;
import com.calnemex.common.util.StringUtils;
import com.calnemex.common.util.Validate;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientUtils {

    private static final Logger logger = LoggerFactory.getLogger(HttpClientUtils.class);
    /**
     * Read once at class load; Boolean.getBoolean is true only when the system property equals
     * "true", ignoring case, and it decides the scheme used to reach the proxy.
     */
    private static boolean isHttpsProxy = Boolean.getBoolean("omx.httpsProxy");
    /**
     * Used as seconds and multiplied by 1000 wherever it is applied, so 300 gives 300000 ms for
     * connect, pool wait and socket read timeouts.
     */
    private static int defaultTimeout = 300; //seconds

    public static CloseableHttpClient getApacheDefaultHttpsClient() throws IOException {
        HttpClientBuilder builder = HttpClientBuilder.create();

        try {
            // Any checked or runtime failure in building the SSL factory, such as an unknown
            // protocol name, is rethrown wrapped in IOException.
            builder.setSSLSocketFactory(getCustomSslSocketFactory());
        } catch (Exception e) {
            throw new IOException(e);
        }

        return builder.build();
    }

    public static CloseableHttpClient getApacheHttpClient(URI uri) {
        return getApacheHttpClient(uri, null);
    }

    public static CloseableHttpClient getApacheHttpClient(URI uri, HttpClientConnectionManager connectionManager) {
        // The URI is required because proxy lookup in createHttpClient depends on it.
        Validate.isNotNull(uri, "URI must be set");

        try {
            return createHttpClient(uri, connectionManager);
        } catch (Exception e) {
            logger.error("Creating HttpClient with customized SSL certificate handler failed, action = returning default http client, cause = " + StringUtils.extractMessage(e), e);

            // Fallback client: no proxy, the library's default SSL handling, and the passed
            // connection manager is not used, but limits and timeouts match the normal path.
            HttpClientBuilder clientBuilder = HttpClients.custom();
            clientBuilder.setMaxConnTotal(100);
            clientBuilder.setMaxConnPerRoute(100);

            //setting timeouts
            RequestConfig config = RequestConfig.custom()
                    .setRedirectsEnabled(true)
                    .setMaxRedirects(5)
                    .setConnectTimeout(defaultTimeout * 1000)
                    .setConnectionRequestTimeout(defaultTimeout * 1000)
                    .setSocketTimeout(defaultTimeout * 1000)
                    .build();
            clientBuilder.setDefaultRequestConfig(config);

            return clientBuilder.build();
        }
    }

    static CloseableHttpClient createHttpClient(URI uri) throws Exception {
        return createHttpClient(uri, null);
    }

    static CloseableHttpClient createHttpClient(URI uri, HttpClientConnectionManager connectionManager) throws Exception {

        HttpClientBuilder clientBuilder = HttpClients.custom();

        clientBuilder.setMaxConnTotal(200);


        // A null result means a direct connection; otherwise every request from this client goes
        // through the returned proxy.
        ProxyInfo proxyData = NetUtils.getProxyInfo(uri);

        if (proxyData != null) {

            HttpHost proxy = new HttpHost(proxyData.getProxyHost(), proxyData.getProxyPort(), isHttpsProxy ? "https" : "http");
            //setting timeouts
            RequestConfig config = RequestConfig.custom()
                    .setProxy(proxy)
                    .setRedirectsEnabled(true)
                    .setMaxRedirects(5)
                    .setConnectTimeout(defaultTimeout * 1000)
                    .setConnectionRequestTimeout(defaultTimeout * 1000)
                    .setSocketTimeout(defaultTimeout * 1000)
                    .build();

            // The route planner sends every request through this proxy, while the proxy in the
            // RequestConfig is carried as a per-request default.
            DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
            clientBuilder.setRoutePlanner(routePlanner);

            if (proxyData.isProxyUserSet()) {

                Credentials credentials = null;

                CredentialsProvider provider = new BasicCredentialsProvider();

                // Credentials are scoped to the proxy host and port, so they are offered only when
                // that proxy challenges, not to target servers.
                AuthScope authscope = new AuthScope(proxyData.getProxyHost(), proxyData.getProxyPort());

                if (proxyData.isProxyDomainSet()) {

                    String localHost = "localhost";

                    try {
                        // The canonical local name serves as the NTLM workstation; any Throwable,
                        // including resolution errors, leaves it as "localhost".
                        localHost = InetAddress.getLocalHost().getCanonicalHostName();
                    } catch (Throwable e) {
                        logger.error("Failed to get local host name, using 'localhost'", e);
                    }

                    credentials = new NTCredentials(proxyData.getProxyUser(), proxyData.getProxyPassword(),
                            localHost, proxyData.getProxyDomain());

                    provider.setCredentials(authscope, credentials);

                } else {
                    // Without a domain, plain user and password credentials are used, which suits
                    // Basic or Digest proxy challenges.
                    credentials = new UsernamePasswordCredentials(proxyData.getProxyUser(), proxyData.getProxyPassword());
                }

                provider.setCredentials(authscope, credentials);

                clientBuilder.setDefaultCredentialsProvider(provider);
            }


            clientBuilder.setDefaultRequestConfig(config);
        } else {

            //setting timeouts
            RequestConfig config = RequestConfig.custom()
                    .setRedirectsEnabled(true)
                    .setMaxRedirects(5)
                    .setConnectTimeout(defaultTimeout * 1000)
                    .setConnectionRequestTimeout(defaultTimeout * 1000)
                    .setSocketTimeout(defaultTimeout * 1000)
                    .build();

            clientBuilder.setDefaultRequestConfig(config);
        }

        // These calls replace the earlier total, so the effective limits are 100 connections
        // overall and 50 per route.
        clientBuilder.setMaxConnTotal(100);
        clientBuilder.setMaxConnPerRoute(50);

        if (connectionManager != null) {
            // HttpClientBuilder ignores its own pool limits and SSL socket factory when a
            // connection manager is supplied, so the caller's manager must bring its own HTTPS
            // setup.
            clientBuilder.setConnectionManager(connectionManager);
        }

        clientBuilder.setSSLSocketFactory(getCustomSslSocketFactory());

        return clientBuilder.build();
    }

    private static SSLConnectionSocketFactory getCustomSslSocketFactory() throws Exception {
        // The returned object is cast to TrustManager below, so a value that does not implement it
        // fails with ClassCastException; null falls back to CustomX509TrustManager.
        Object customTrustManagerInstance = CustomTrustManagerUtils.getCustomTrustManagerInstance();

        if (customTrustManagerInstance == null) {
            customTrustManagerInstance = new CustomX509TrustManager();
        }

        X509HostnameVerifier hostVerifier = getCustomHostVerifier();

        SSLContext sslContext = SSLContext.getInstance(CertificateUtils.getDefaultSSLContextProtocol());
        // Null key managers mean no client certificate is presented, and a null random source
        // makes the JSSE default apply.
        sslContext.init(null, new TrustManager[] { (TrustManager) customTrustManagerInstance }, null);

        // The null argument keeps the default cipher suites, while protocols are limited to those
        // CertificateUtils reports as supported.
        return new SSLConnectionSocketFactory(sslContext,
                CertificateUtils.getSupportedSSLProtocols(),
                null,
                hostVerifier);
    }

    public static X509HostnameVerifier getCustomHostVerifier() throws Exception{
        X509HostnameVerifier hostVerifier  = new X509HostnameVerifier() {
            @Override
            public boolean verify(String hostName, SSLSession ssls) {
                // Both checks must pass: the host must be on the trusted list and the certificate
                // must match it under browser-compatible rules, which allow a wildcard to cover
                // subdomains.
                if (CertificateUtils.isTrustedHost(hostName)) {
                    if (SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(hostName, ssls)) {
                        return true;
                    }
                    logger.warn("failed to trust host: '" + hostName + "', reason = certificate does not match host name");

                    return false;
                } else {
                    logger.warn("failed to trust host: '" + hostName + "', reason = host is not listed as trusted");

                    return false;
                }
            }

            // These overloads return without checking; only the session-based overload above
            // decides acceptance in this verifier.
            @Override
            public void verify(String host, SSLSocket ssl) throws IOException {
                //do nothing
            }

            @Override
            public void verify(String host, X509Certificate cert) throws SSLException {
                //do nothing
            }

            @Override
            public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
                //do nothing
            }
        };
        return hostVerifier;
    }

    public void main(String[] args) {
        try {

            // Sample run: builds a pooled client with the custom SSL factory for https and a plain
            // factory for http, then sends a GET and a form POST.
            SSLConnectionSocketFactory sslConnectionSocketFactory = getCustomSslSocketFactory();
            Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", new PlainConnectionSocketFactory())
                    .register("https", sslConnectionSocketFactory)
                    .build();

            PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(registry);
            cm.setMaxTotal(100);

            CloseableHttpClient httpclient = HttpClients.custom().setSSLSocketFactory(sslConnectionSocketFactory)
                    .setConnectionManager(cm)
                    .build();

            HttpGet httpGet = new HttpGet("https://token-host:8243/token");

            httpclient.execute(httpGet);
            String json = " {\"data\":\"grant_type=password&username=test&password=test123\"}";

            HttpPost httpPost = new HttpPost("https://request-host:443");
            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
            httpPost.setHeader("Authorization", "Basic ?auth-text-from-response?");
            httpPost.setEntity( new StringEntity(json));

            // Asks the server for a 100-continue reply before the body is sent.
            httpPost.expectContinue();
            httpclient.execute(httpPost);

        } catch (Exception e) {
            // Failures are only printed, so the method always returns normally.
            e.printStackTrace();
        }
    }
}
