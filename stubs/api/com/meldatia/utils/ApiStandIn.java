/*
 * Stand-in for the app's HTTP API (GeneralUtils.BASE_URL), a server this machine can't reach: a
 * server on loopback that keeps what the app posts and answers from it. POST Trips stores the
 * body's trips and answers 200 with {"trips":[...]}, the startDate and endDate of each one it
 * stored; Mobile, Mobile/Heartbeat, Mobile/Permission and Mobile/DeviceToken store the body and
 * answer 200.
 */
package com.meldatia.utils;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ApiStandIn {
    private static final Set<String> PATHS = Set.of(
            "Trips", "Mobile", "Mobile/Heartbeat", "Mobile/Permission", "Mobile/DeviceToken");

    /** One request as it arrived: the path under /api/, its headers and its JSON body. */
    public static class Call {
        public final String path;
        public final Headers headers;
        public final JSONObject body;

        Call(String path, Headers headers, JSONObject body) {
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Call> calls = new ArrayList<>();

    /** Starts on a free loopback port and points the app's BASE_URL at it. */
    public ApiStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
        GeneralUtils.BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        int status = 404;
        String reply = "";
        Call call = null;
        if ("POST".equals(exchange.getRequestMethod()) && PATHS.contains(path)) {
            try {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                status = 200;
                if (path.equals("Trips")) {
                    JSONArray stored = new JSONArray();
                    JSONArray posted = body.getJSONArray("trips");
                    for (int i = 0; i < posted.length(); i++) {
                        JSONObject trip = posted.getJSONObject(i);
                        stored.put(new JSONObject().put("startDate", trip.getLong("startDate"))
                                .put("endDate", trip.getLong("endDate")));
                    }
                    reply = new JSONObject().put("trips", stored).toString();
                }
                call = new Call(path, exchange.getRequestHeaders(), body);
            } catch (Exception e) {
                status = 400;
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        if (call != null) {
            synchronized (this) {
                calls.add(call);
                notifyAll();
            }
        }
    }

    /** The calls to path received so far. */
    public synchronized List<Call> calls(String path) {
        List<Call> found = new ArrayList<>();
        for (Call call : calls) {
            if (call.path.equals(path)) {
                found.add(call);
            }
        }
        return found;
    }

    /** Waits up to five seconds for the count-th call to path; null when it does not come. */
    public synchronized Call await(String path, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (calls(path).size() < count && System.currentTimeMillis() < end) {
            wait(50);
        }
        List<Call> found = calls(path);
        return found.size() >= count ? found.get(count - 1) : null;
    }
}
