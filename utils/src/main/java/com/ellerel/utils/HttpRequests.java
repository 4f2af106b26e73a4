/*
 * Sends one HTTP request per call and packs the status and body into a ResponseData. The caller
 * supplies a function that sets the method and body on a builder whose URI is already set.
 * makeRequest then builds a new HttpClient and gives it a fresh TLS context when the URL mentions
 * https. It adds a proxy when the http.proxyHost system property is set, and reads the body as a
 * string. An empty URL yields null, and an exception inside the request yields a ResponseData
 * holding whatever was set before it.
 */
package com.ellerel.utils;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.function.UnaryOperator;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HttpRequests {

    private static final Logger LOG = LoggerFactory.getLogger(HttpRequests.class);
    // Accepts every certificate; no request uses it, because server certificates are verified
    private static final TrustManager trustManager = new X509ExtendedTrustManager() {
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[]{};
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        }
    };

    private HttpRequests() {
    }

    public static ResponseData makePostNoBody(String url) {
        // POST needs a lambda because it takes a body publisher, whereas GET has no argument and
        // fits the UnaryOperator as a method reference.
        return makeRequest(url, r -> r.POST(HttpRequest.BodyPublishers.noBody()));
    }

    public static ResponseData makeGet(String url) {
        return makeRequest(url, HttpRequest.Builder::GET);
    }

    public static ResponseData makeRequest(String url, UnaryOperator<HttpRequest.Builder> requestBuilder) {
        LOG.debug("Try connect:{}", url);

        // An empty URL returns null. Failures further down instead return a non-null ResponseData
        // with no status set here, so callers must handle both.
        if (Common.isEmpty(url)) {
            return null;
        }

        ResponseData responseData = new ResponseData();

        try {
            // new URI rejects a malformed URL with URISyntaxException, which the generic catch
            // turns into a ResponseData without a status.
            final HttpRequest request = requestBuilder.apply(HttpRequest.newBuilder().uri(new URI(url))).build();
            HttpClient.Builder builder = HttpClient.newBuilder();
            addSslContext(url, builder);
            String proxyUrl = System.getProperty("http.proxyHost");

            if (!Common.isEmpty(proxyUrl)) {
                // Without a port property the proxy takes the standard HTTP proxy port, 80.
                int proxyPort = Integer.parseInt(System.getProperty("http.proxyPort", "80"));

                // A non-numeric http.proxyPort makes parseInt throw. The generic catch handles it,
                // so no request is sent.
                builder.proxy(ProxySelector.of(new InetSocketAddress(proxyUrl, proxyPort)));
            }

            HttpResponse<String> response = builder.build().send(request, HttpResponse.BodyHandlers.ofString());
            int statusCode = response.statusCode();
            responseData.setStatus(statusCode);

            // A 204 response has no content, so the message is left unset. Every other status,
            // error codes included, stores the body.
            if (statusCode != 204 && response.body() != null) {
                responseData.setMessage(response.body());
            }
        } catch (InterruptedException e) {
            // The throw cleared the thread's interrupt flag, so it is set again for callers up the
            // stack to see. Failures here and below are logged at trace level only.
            Thread.currentThread().interrupt();
            LOG.trace("Failed to get response from {}", url, e);
        } catch (Exception e) {
            LOG.trace("Failed to get response from {}", url, e);
        }

        return responseData;
    }

    /**
     * The lower-cased URL is searched for "https" anywhere, not only in the scheme. On failure the
     * error is logged and the client keeps its default SSL context.
     */
    private static void addSslContext(String url, HttpClient.Builder builder) {
        try {
            if (url.toLowerCase(Locale.getDefault()).contains("https")) {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // No trust managers given: the JVM's default ones verify the server's certificate.
                sslContext.init(null, null, new java.security.SecureRandom());
                builder.sslContext(sslContext);
            }
        } catch (Exception e) {
            LOG.error("Failed to setup ssl {}", url, e);
        }
    }

    /**
     * Only 200 and 204 count as good, so 201 or a 302 redirect is reported as bad.
     */
    public static boolean isBadStatus(int statusCode) {
        return statusCode != 200 && statusCode != 204;
    }
}
