// Stands in for the events server (Domains.eventsDomain, events.url): prints each logged event.
package com.solvano.stubs.servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

final class EventsServer {
    final HttpServer server;

    EventsServer() throws IOException {
        server = Http.loopback();
        // /event/{applicationID}/{eventID}/{severity}
        Http.route(server, "/event/", exchange -> {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            if (parts.length != 5) {
                throw new IllegalArgumentException("expected /event/{app}/{event}/{severity}");
            }
            System.out.println("event app=" + parts[2] + " event=" + parts[3] + " severity=" + parts[4]
                    + " body=" + Http.body(exchange));
            Http.reply(exchange, 200, "ok");
        });
    }
}
