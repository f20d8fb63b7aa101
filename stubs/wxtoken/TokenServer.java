/*
 * Stand-in for the outside server that issues WeChat tokens, which cannot be had here. POST
 * /api/wx/token with a JSON object: a non-empty encryptUserId gets
 * {"isSuccess":true,"dataObj":{"token":...}} with a new random token, an empty or missing one
 * {"isSuccess":false,"msg":...}. Start it with: java -cp target/classes wxtoken.TokenServer [port]
 * (default 8080, on 127.0.0.1).
 */
package wxtoken;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class TokenServer {
    private final HttpServer server;

    public TokenServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/wx/token", exchange -> {
            JsonObject reply = new JsonObject();
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            JsonObject request = new Gson().fromJson(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
            String userId = request != null && request.has("encryptUserId") ? request.get("encryptUserId").getAsString() : "";
            if (userId.isEmpty()) {
                reply.addProperty("isSuccess", false);
                reply.addProperty("msg", "encryptUserId is empty");
            } else {
                JsonObject data = new JsonObject();
                data.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
                reply.addProperty("isSuccess", true);
                reply.add("dataObj", data);
            }
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    public TokenServer start() {
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        TokenServer server = new TokenServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println("token server on http://127.0.0.1:" + server.port() + "/");
    }
}
