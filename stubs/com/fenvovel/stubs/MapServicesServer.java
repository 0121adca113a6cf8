/*
 * Stand-in for the map service's sign-in server and its log collector (servers that can't be had
 * here): one small HTTP server on 127.0.0.1, on a free port. POST /auth with {"apikey", "secret"}
 * answers 200 {"copyright": notice} for the one pair it knows and 401 for any other; POST /logs
 * answers 200 and keeps each JSON body for the caller to read.
 */
package com.fenvovel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class MapServicesServer {
    public final List<JSONObject> logs = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final HttpServer server;

    public MapServicesServer(final String apikey, final String secret, final String copyrightNotice) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/auth", exchange -> {
            JSONObject body = read(exchange);
            boolean known = body != null && apikey.equals(body.optString("apikey")) && secret.equals(body.optString("secret"));
            answer(exchange, known ? 200 : 401, known ? "{\"copyright\": " + JSONObject.quote(copyrightNotice) + "}" : "{}");
        });
        server.createContext("/logs", exchange -> {
            JSONObject body = read(exchange);
            if (body != null) {
                logs.add(body);
            }
            answer(exchange, body != null ? 200 : 400, "{}");
        });
        server.start();
    }

    /** Points the library's sign-in and log settings at this server. */
    public void useForMapServices() {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("fenvovel.auth.url", base + "/auth");
        System.setProperty("fenvovel.log.url", base + "/logs");
    }

    public void stop() {
        server.stop(0);
    }

    private static JSONObject read(HttpExchange exchange) throws IOException {
        try {
            return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
