// Stands in for the store server (StoreClient, store.url): init, subscription checks, code checks, token upload.
package com.solvano.stubs.servers;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

final class StoreServer {
    final HttpServer server;

    StoreServer() throws IOException {
        server = Http.loopback();
        Http.route(server, "/v4/init", exchange -> {
            JsonObject request = Http.body(exchange);
            JsonObject store = Http.data("store.json").getAsJsonObject();
            JsonObject data = new JsonObject();
            data.add("uenv", store.get("uenv"));
            data.addProperty("package_name", Http.string(request, "package", ""));
            data.addProperty("update_state", updateState(request, store));
            data.add("product_ids", store.get("product_ids"));
            data.add("to_purchase", Http.data("cards.json"));
            data.add("domains", store.get("domains"));
            Http.reply(exchange, 200, success(data));
        });
        Http.route(server, "/v4/check-sub", exchange -> {
            JsonObject request = Http.body(exchange);
            Http.reply(exchange, 200, success(unpaid(Http.string(request, "subscription_id", ""))));
        });
        Http.route(server, "/v4/check-sub-code", exchange -> {
            Http.body(exchange);
            Http.reply(exchange, 200, success(unpaid("")));
        });
        // No code is known here, so every code is answered as not valid.
        Http.route(server, "/cross-device/check-code", exchange -> {
            Http.body(exchange);
            JsonObject reply = new JsonObject();
            reply.addProperty("success", 1);
            reply.addProperty("data", "false");
            Http.reply(exchange, 200, reply);
        });
        Http.route(server, "/set-firebase", exchange -> {
            Http.body(exchange);
            JsonObject reply = new JsonObject();
            reply.addProperty("success", 1);
            Http.reply(exchange, 200, reply);
        });
    }

    /** "force" below the minimum version code, "weak" below the recommended one, else "none". */
    static String updateState(JsonObject request, JsonObject store) {
        JsonObject app = request.has("app") && request.get("app").isJsonObject() ? request.getAsJsonObject("app") : null;
        String build = Http.string(app, "buildVersionNumber", null);
        if (build == null) {
            throw new IllegalArgumentException("app.buildVersionNumber missing");
        }
        int version;
        try {
            version = Integer.parseInt(build.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("app.buildVersionNumber is not an integer: " + build);
        }
        if (version < store.get("min_version_code").getAsInt()) {
            return "force";
        }
        if (version < store.get("recommended_version_code").getAsInt()) {
            return "weak";
        }
        return "none";
    }

    /** No subscription is ever bought here: not active, not premium, check again from now on. */
    private static JsonObject unpaid(String productId) throws IOException {
        JsonObject data = new JsonObject();
        data.addProperty("subscription_active", false);
        data.addProperty("next_check", String.valueOf(System.currentTimeMillis()));
        data.addProperty("start_date", "");
        data.addProperty("product_id", productId);
        data.add("environment", Http.data("store.json").getAsJsonObject().get("uenv"));
        data.addProperty("premium_active", false);
        return data;
    }

    private static JsonObject success(Object data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", 1);
        reply.add("data", Http.GSON.toJsonTree(data));
        return reply;
    }
}
