// Stands in for the real-time server (Domains.realTimeDomain, realtime.url): POST /v1/log-event.
package com.solvano.stubs.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

final class RealTimeServer {
    final HttpServer server;
    /** The cards last sent in a change_release; null before the first answer. */
    private JsonElement lastCards;

    RealTimeServer() throws IOException {
        server = Http.loopback();
        Http.route(server, "/v1/log-event", exchange -> {
            JsonObject request = Http.body(exchange);
            JsonElement cards = Http.data("cards.json");
            JsonObject data = new JsonObject();
            synchronized (this) {
                boolean changed = !cards.equals(lastCards);
                lastCards = cards;
                data.addProperty("btype", changed ? "change_release" : "notification");
                data.add("bdata", changed ? cards : new JsonArray());
            }
            System.out.println("realtime " + Http.string(request, "event_type", "?") + " -> " + data.get("btype").getAsString());
            JsonObject reply = new JsonObject();
            reply.addProperty("success", 1);
            reply.add("data", data);
            Http.reply(exchange, 200, reply);
        });
    }
}
