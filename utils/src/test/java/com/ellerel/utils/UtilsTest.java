/*
 * Checks three helpers of the utils module. ObjectUtils.readProperties must turn dotted keys into
 * nested maps and comma values into lists. PathUtils.copyFiles must overwrite files already in the
 * target. HttpRequests.makeGet must report a refused request to a self-signed HTTPS server through
 * ResponseData rather than by throwing.
 */
package com.ellerel.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

class UtilsTest {

    @Test
    void dottedPropertyKeysNestAndCommaValuesSplitOnce() throws Exception {
        Path file = Files.writeString(Files.createTempFile("utils", ".properties"), "group.items=A,B\nplain=x\n");
        // group.items=A,B must become group -> {items -> [A, B]}; plain, which has no dot or
        // comma, stays the string x.
        Map<?, ?> data = ObjectUtils.readProperties(file, Map.class);
        assertEquals(Map.of("items", List.of("A", "B")), data.get("group"));
        assertEquals("x", data.get("plain"));
    }

    @Test
    void copyingAFolderReplacesTheFilesAlreadyThere() throws Exception {
        Path source = Files.createTempDirectory("source");
        Path target = Files.createTempDirectory("target");
        // The target already holds sub/a.dcm with old text; after the copy it must carry the
        // source text, and b.dcm must appear.
        Files.writeString(Files.createDirectories(source.resolve("sub")).resolve("a.dcm"), "new a");
        Files.writeString(source.resolve("sub/b.dcm"), "new b");
        Files.writeString(Files.createDirectories(target.resolve("sub")).resolve("a.dcm"), "old a");
        PathUtils.copyFiles(source, target);
        assertEquals("new a", Files.readString(target.resolve("sub/a.dcm")));
        assertEquals("new b", Files.readString(target.resolve("sub/b.dcm")));
    }

    @Test
    void aRequestToAnHttpsServerWithAnUntrustedCertificateFails() throws Exception {
        Path store = Files.createTempDirectory("tls").resolve("server.p12");
        String keytoolPath = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process keytool = new ProcessBuilder(keytoolPath, "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12",
                "-storepass", "changeit", "-keypass", "changeit", "-alias", "server", "-keyalg", "RSA",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1", "-validity", "2").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free port, read back through getAddress.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        try {
            // Status 0 and a null message are the defaults of a fresh ResponseData, so makeGet
            // must catch the failure and leave them unset.
            ResponseData response = HttpRequests.makeGet("https://127.0.0.1:" + server.getAddress().getPort() + "/");
            assertEquals(0, response.getStatus());
            assertNull(response.getMessage());
        } finally {
            // stop(0) closes the server without delay, even when an assertion fails.
            server.stop(0);
        }
    }
}
