/*
 * Stand-in for the location engine's backend, the server that au.com.melmeren.point.net.engine's
 * UploadThread posts to. Written from the engine's own JsonCodec (its doc comment gives the JSON).
 * HTTPS on 127.0.0.1 only, with the key and certificate in stubs/host (engine-backend.p12,
 * CN=127.0.0.1, SAN IP:127.0.0.1; the runs here trust engine-backend.pem through the setting
 * au.com.melmeren.point.backend.cert).
 */
package com.elranor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Each request is a POST of {"requestType": n, "installRef", "sdkVersion", KEY: {...}}; the answer is
 * HTTP 200 with a JSON object: 1 start-up {"status": "ok"}, 2 rule download {"ruleSpec": the rules
 * in stubs/host/engine-rules.json, read at each request}, 3 notification, 4 check-in, 5 check-out
 * {"status": "ok"}. Every request is kept (uploads(type)). Paths are relative to the project root.
 * In-process: {@code EngineBackendStub.start(0)}, {@code url()}, {@code uploads(2)}, {@code stop()};
 * {@code main} starts it on the port given as first argument (default 8443).
 */
public final class EngineBackendStub {
    public static final String KEYSTORE = "stubs/host/engine-backend.p12";
    public static final String CERT = "stubs/host/engine-backend.pem";
    public static final String RULES = "stubs/host/engine-rules.json";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer https;
    private final Map<Integer, List<JSONObject>> uploads = new HashMap<>();

    private EngineBackendStub(int port) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
    }

    /** Port 0 picks a free port. */
    public static EngineBackendStub start(int port) throws IOException, GeneralSecurityException {
        EngineBackendStub server = new EngineBackendStub(port);
        server.https.start();
        return server;
    }

    public int port() {
        return https.getAddress().getPort();
    }

    /** The endpoint URL for EndpointConfig, e.g. https://127.0.0.1:8443/ */
    public String url() {
        return "https://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        https.stop(0);
    }

    /** The requests of this type received so far, oldest first. */
    public synchronized List<JSONObject> uploads(int requestType) {
        return new ArrayList<>(uploads.getOrDefault(requestType, new ArrayList<>()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                int type = request.getInt("requestType");
                if (type < 1 || type > 5) {
                    status = 400;
                } else {
                    synchronized (this) {
                        uploads.computeIfAbsent(type, t -> new ArrayList<>()).add(request);
                    }
                    answer.put("status", "ok");
                    if (type == 2) {
                        answer.put("type", "ruleSpec").put("ruleSpec",
                                new JSONObject(new String(Files.readAllBytes(Paths.get(RULES)), StandardCharsets.UTF_8)));
                    }
                }
            }
        } catch (JSONException e) {
            status = 400;
        }
        byte[] body = (status == 200 ? answer.toString() : "{\"status\":\"error\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        EngineBackendStub server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Engine backend stub listening on " + server.url());
        Thread.currentThread().join();
    }
}
