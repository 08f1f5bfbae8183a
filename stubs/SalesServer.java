/*
 * Stands in for the shop's sales server, which can't be had here: a small working replacement on
 * the JDK's HTTP server, on 127.0.0.1 at a port the system picks. POST /api/sales with the bearer
 * token given at creation keeps a sale with a positive total under the next id and answers 201
 * with it; a wrong or missing token gets 401, a total that is missing or not above zero 422, and a
 * body that is not JSON 400.
 */
package com.cytevia.pos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SalesServer {
    private final HttpServer http;
    private final String token;
    private final List<JSONObject> sales = new ArrayList<>();

    public SalesServer(String token) throws IOException {
        this.token = token;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/api/sales", this::post);
        http.start();
    }

    /** The address to save as PosDb's server setting. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The sales kept so far, each with its id. */
    public synchronized List<JSONObject> sales() {
        return new ArrayList<>(sales);
    }

    public void stop() {
        http.stop(0);
    }

    private void post(HttpExchange x) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!("Bearer " + token).equals(x.getRequestHeaders().getFirst("Authorization"))) {
            reply(x, 401, "{\"message\":\"Unauthenticated.\"}");
            return;
        }
        try {
            JSONObject sale = new JSONObject(body);
            if (!(sale.optDouble("total", 0) > 0)) {
                reply(x, 422, "{\"errors\":{\"total\":[\"must be positive\"]}}");
                return;
            }
            synchronized (this) {
                sales.add(sale.put("id", sales.size() + 1));
            }
            reply(x, 201, sale.toString());
        } catch (JSONException e) {
            reply(x, 400, "Body is not JSON");
        }
    }

    private static void reply(HttpExchange x, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(bytes);
        }
    }
}
