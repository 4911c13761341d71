// Shared plumbing for the loopback stand-ins of the app's remote servers: data files and JSON replies.
package com.solvano.stubs.servers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class Http {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private Http() {}

    /** A server on 127.0.0.1 with a port the system picks. */
    static HttpServer loopback() throws IOException {
        return HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    }

    /** Reads stubs/data/NAME (or NAME under the stubs.data directory) afresh on every call. */
    static JsonElement data(String name) throws IOException {
        File file = new File(System.getProperty("stubs.data", "stubs/data"), name);
        return GSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), JsonElement.class);
    }

    /** The request body as a JSON object; an empty object when the body is empty. */
    static JsonObject body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JsonElement json = text.isBlank() ? new JsonObject() : GSON.fromJson(text, JsonElement.class);
            if (!json.isJsonObject()) {
                throw new IllegalArgumentException("request body is not a JSON object");
            }
            return json.getAsJsonObject();
        }
    }

    /** A string member of a JSON object, or the fallback when it is absent or not a string. */
    static String string(JsonObject object, String key, String fallback) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback;
    }

    static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    /** Serves POST PATH; a malformed request gets 400, another path 404, another method 405. */
    static void route(HttpServer server, String path, Handler handler) {
        server.createContext(path, exchange -> {
            try {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    reply(exchange, 405, error("POST only"));
                } else if (!path.endsWith("/") && !exchange.getRequestURI().getPath().equals(path)) {
                    reply(exchange, 404, error("no such path"));
                } else {
                    handler.handle(exchange);
                }
            } catch (RuntimeException e) {
                reply(exchange, 400, error(String.valueOf(e.getMessage())));
            } finally {
                exchange.close();
            }
        });
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }
}
