package com.bravotra.sdk;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** A server on loopback for the SDK's tests: serves set pages, keeps what is posted. */
public class Loopback {
    public final Map<String, String> pages = new ConcurrentHashMap<>();
    public final List<String> posts = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public Loopback() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] in = exchange.getRequestBody().readAllBytes();
            if (exchange.getRequestMethod().equals("POST")) posts.add(new String(in, StandardCharsets.UTF_8));
            String page = pages.get(exchange.getRequestURI().getPath());
            byte[] out = (page == null ? "missing" : page).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Xtest", "yes");
            exchange.sendResponseHeaders(page == null ? 404 : 200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Idles once more after the loop, also when the 500 tries of 20 ms run out, without
        // failing; the caller's asserts decide.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
