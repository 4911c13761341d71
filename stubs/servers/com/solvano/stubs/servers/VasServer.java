// Stands in for the VAS configuration server (VasRemoteRepository, vas.url): POST /configuration.
package com.solvano.stubs.servers;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

final class VasServer {
    final HttpServer server;

    VasServer() throws IOException {
        server = Http.loopback();
        Http.route(server, "/configuration", exchange -> {
            String domain = Http.string(Http.body(exchange), "domain", "");
            JsonElement configuration = Http.data("vas.json").getAsJsonObject().get(domain);
            JsonObject reply = new JsonObject();
            reply.addProperty("success", configuration == null ? 0 : 1);
            reply.add("data", configuration == null ? JsonNull.INSTANCE : configuration);
            Http.reply(exchange, 200, reply);
        });
    }
}
