/*
 * Stand-in for the receiver's update endpoint, which this machine lacks. An HTTPS server on
 * localhost (certificate for localhost in stubs/localhost.p12) that serves a release description
 * signed SHA256withRSA with a stand-in issuer key (stubs/issuer.p12, whose public key is the app's
 * asset issuer-public.xml) and the APK under its SHA-256 name; anything else is 404.
 *
 * Run from the project root: java stubs/UpdateServer.java <port> <package> <version> <apk>
 * The tests use it in-process.
 */
package com.welbevio.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** Paths requested so far, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final PrivateKey issuer = (PrivateKey) load("stubs/issuer.p12").getKey("issuer", PASSWORD);
    private final HttpsServer server;

    public UpdateServer(int port) throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(load("stubs/localhost.p12"), PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            byte[] body = files.get(path);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new UpdateServer(Integer.parseInt(args[0])).publish(args[1], args[2], Files.readAllBytes(Path.of(args[3])));
        System.out.println("Serving version " + args[2] + " of " + args[1] + " at https://localhost:" + args[0]);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static String latest(String packageName) {
        return "/v1/app-updates/android/" + packageName + "/latest";
    }

    public void serve(String path, byte[] body) {
        files.put(path, body);
    }

    /** Serves a signed release of the APK as the package's latest; returns the APK's path. */
    public String publish(String packageName, String version, byte[] apk) throws Exception {
        String release = release("android/" + packageName, version, apk);
        String asset = latest(packageName).replace("latest", sha256(apk) + ".apk");
        serve(latest(packageName), envelope(release, release));
        serve(asset, apk);
        return asset;
    }

    /** The release description that the app reads from the signed payload. */
    public static String release(String track, String version, byte[] apk) throws Exception {
        String sha = sha256(apk);
        return "{\"Track\":\"" + track + "\",\"Version\":\"" + version + "\",\"Length\":" + apk.length
                + ",\"Asset\":\"" + sha + ".apk\",\"Sha256\":\"" + sha + "\"}";
    }

    /** The envelope of payload with the issuer's signature over signed: the payload itself, unless forged. */
    public byte[] envelope(String payload, String signed) throws Exception {
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initSign(issuer);
        rsa.update(signed.getBytes(StandardCharsets.UTF_8));
        Base64.Encoder base64 = Base64.getEncoder();
        return ("{\"Payload\":\"" + base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8))
                + "\",\"Signature\":\"" + base64.encodeToString(rsa.sign()) + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static KeyStore load(String file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, PASSWORD);
        }
        return store;
    }
}
