/* Stands in for the shop's sales server: POST /api/sales on 127.0.0.1 keeps sales under the next id. */
package com.cytevia.pos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SalesServer {
    public final List<JSONObject> sales = new ArrayList<>();
    private final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    private final String token;

    public SalesServer(String token) throws IOException {
        this.token = token;
        http.createContext("/api/sales", this::post);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void post(HttpExchange x) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), "UTF-8");
        if (!("Bearer " + token).equals(x.getRequestHeaders().getFirst("Authorization"))) {
            reply(x, 401, "");
            return;
        }
        try {
            JSONObject sale = new JSONObject(body);
            if (!(sale.optDouble("total", 0) > 0)) {
                reply(x, 422, "{\"errors\":{\"total\":[\"must be positive\"]}}");
                return;
            }
            sales.add(sale.put("id", sales.size() + 1));
            reply(x, 201, sale.toString());
        } catch (JSONException e) {
            reply(x, 400, "Not JSON");
        }
    }

    private static void reply(HttpExchange x, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        x.sendResponseHeaders(code, bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }
}
