// Stand-in for the reward server, on loopback: POST /task/done/{taskKey} with {"amount": N} pays N
// once per task key; a second claim of the same key is refused.
package com.tt.pedometer.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public final class RewardServer {
    private final Set<String> claimed = new HashSet<>();
    private HttpServer server;

    /* Returns the server's base address, for LuckyCatSdk.rewardServerUrl. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/task/done/", this::claim);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void claim(HttpExchange exchange) throws IOException {
        String taskKey = exchange.getRequestURI().getPath().substring("/task/done/".length());
        String answer;
        try {
            int amount = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).optInt("amount");
            boolean first;
            synchronized (claimed) {
                first = claimed.add(taskKey);
            }
            answer = first
                    ? new JSONObject().put("err_no", 0).put("err_tips", "success")
                            .put("data", new JSONObject().put("amount", amount).put("reward_type", "gold")).toString()
                    : new JSONObject().put("err_no", 10006).put("err_tips", "task " + taskKey + " already done").toString();
        } catch (Exception e) {
            answer = "{\"err_no\":10001,\"err_tips\":\"bad request\"}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
