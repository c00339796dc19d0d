/*
 * Serves generated track bytes over HTTP so tests can download them without any network. Port 0
 * lets the system choose a free port, and url() builds addresses from the port actually bound. The
 * slow path lets a test hold a download halfway: slowRequested opens once the first half is
 * flushed, and release() lets the rest through. close() releases before stopping, so a handler
 * still waiting is not left blocked.
 */
package com.pelsavik.mp3.myapp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on the loopback address for a test's tracks: /tracks/NAME serves NAME's bytes
 * as audio/mpeg, /slow/NAME serves half of them and the rest once release() is called, /page.html
 * is a web page, anything else is not found.
 */
final class TrackServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Opened by the first slow request only. Both latches are one-shot, so after release() every
     * slow download is served without pausing.
     */
    final CountDownLatch slowRequested = new CountDownLatch(1);
    private final CountDownLatch released = new CountDownLatch(1);

    TrackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        // A cached pool gives each request its own thread, so a slow handler blocked on the latch
        // does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    /**
     * The bytes depend only on the name, so a test can recompute the expected content: byte i is
     * the low 8 bits of name.hashCode() + i.
     */
    static byte[] bytes(String name) {
        byte[] data = new byte[200000];
        for (int i = 0; i < data.length; ++i)
            data[i] = (byte) (name.hashCode() + i);
        return data;
    }

    void release() {
        released.countDown();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // "/tracks/a.mp3" splits into ["", "tracks", "a.mp3"], length 3, and "/page.html" gives
        // length 2. Any extra path segment changes the length and leads to 404.
        String[] path = exchange.getRequestURI().getPath().split("/");
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.length == 2 && path[1].equals("page.html")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                // A length of 0 makes the body chunked, with no length declared.
                exchange.sendResponseHeaders(200, 0);
                out.write("<html></html>".getBytes());
            } else if (path.length == 3 && (path[1].equals("tracks") || path[1].equals("slow"))) {
                byte[] data = bytes(path[2]);
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The full length is declared even for slow requests, so after the first half the
                // client knows the body is incomplete.
                exchange.sendResponseHeaders(200, data.length);
                int half = path[1].equals("slow") ? data.length / 2 : data.length;
                out.write(data, 0, half);
                if (half < data.length) {
                    // The flush pushes the first half to the client before the test is told the
                    // request arrived.
                    out.flush();
                    slowRequested.countDown();
                    // The wait is capped at 20 seconds; if it times out, the second half is
                    // written anyway.
                    released.await(20, TimeUnit.SECONDS);
                    out.write(data, half, data.length - half);
                }
            } else {
                // A length of -1 means the 404 carries no body.
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (InterruptedException e) {
            // The interrupt is restored, and try-with-resources still closes the body, which may
            // be incomplete.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        // Releasing first lets a handler blocked on the latch finish instead of waiting out its
        // timeout; stop(0) does not wait for open exchanges.
        release();
        server.stop(0);
    }
}
