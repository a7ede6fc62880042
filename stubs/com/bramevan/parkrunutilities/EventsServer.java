package com.bramevan.parkrunutilities;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the web server that Eventsparse.url names: that host can't be reached here. It
 * serves the events JSON file stubs/events.json over HTTP on 127.0.0.1 at a free
 * port; a run points Eventsparse.url at url().
 */
public class EventsServer {

    private final HttpServer server;

    public EventsServer() throws IOException {
        Path json = Path.of("stubs", "events.json");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/events.json", exchange -> {
            byte[] body = Files.readAllBytes(json);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/events.json";
    }

    public void stop() {
        server.stop(0);
    }
}
