// Starts the loopback stand-ins for the store, VAS configuration, events and real-time servers
// and points the app at them through the store.url, vas.url, events.url and realtime.url properties.
package com.solvano.stubs.servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.List;

public final class StubServers {
    private final List<HttpServer> servers;

    private StubServers(List<HttpServer> servers) {
        this.servers = servers;
    }

    public static StubServers start() throws IOException {
        HttpServer store = new StoreServer().server;
        HttpServer vas = new VasServer().server;
        HttpServer events = new EventsServer().server;
        HttpServer realTime = new RealTimeServer().server;
        StubServers started = new StubServers(List.of(store, vas, events, realTime));
        for (HttpServer server : started.servers) {
            server.start();
        }
        System.setProperty("store.url", url(store));
        System.setProperty("vas.url", url(vas));
        System.setProperty("events.url", url(events));
        System.setProperty("realtime.url", url(realTime));
        return started;
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    private static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Runs the servers alone, printing their addresses, until the input ends. */
    public static void main(String[] args) throws IOException {
        StubServers servers = start();
        for (String key : new String[] {"store.url", "vas.url", "events.url", "realtime.url"}) {
            System.out.println(key + "=" + System.getProperty(key));
        }
        while (System.in.read() != -1) { }
        servers.stop();
    }
}
