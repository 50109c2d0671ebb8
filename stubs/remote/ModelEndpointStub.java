// Stands in for a remote model service on loopback: chat completions and embeddings for the expected key or token only,
// and a client-credentials token endpoint at /token.
package remote;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class ModelEndpointStub implements AutoCloseable {
    private final HttpServer server;
    private final String key;
    private final String clientId;
    private final String clientSecret;
    /** When above 0, the model cannot shorten its vectors and ignores "dimensions". */
    public volatile int fixedDimension;

    /** Model paths accept this API key. */
    public ModelEndpointStub(String key) throws IOException {
        this(key, null, null);
    }

    /** /token issues a token for these client credentials; model paths accept that token. */
    public ModelEndpointStub(String clientId, String clientSecret) throws IOException {
        this(UUID.randomUUID().toString(), clientId, clientSecret);
    }

    private ModelEndpointStub(String key, String clientId, String clientSecret) throws IOException {
        this.key = key;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = params(ex.getRequestURI().getRawQuery());
        JSONObject answer = new JSONObject();
        if (path.endsWith("/token")) {
            // Credentials are read only from the URL query, not from a form-encoded body, where
            // OAuth 2.0 token requests usually send them.
            if (clientId == null || !"client_credentials".equals(params.get("grant_type"))
                    || !clientId.equals(params.get("client_id")) || !clientSecret.equals(params.get("client_secret"))) {
                answer.put("error", "invalid_client");
                send(ex, 401, answer);
                return;
            }
            answer.put("access_token", key);
            answer.put("token_type", "bearer");
            // The token never expires here: model paths accept it for the stub's whole life,
            // whatever expires_in says.
            answer.put("expires_in", 3600);
            send(ex, 200, answer);
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String given = auth != null ? auth.replaceFirst("^Bearer ", "") : params.get("access_token");
        if (!key.equals(given)) {
            answer.put("error", Map.of("message", "Incorrect API key provided: " + given, "type", "invalid_request_error"));
            send(ex, 401, answer);
            return;
        }
        JSONObject request = JSON.parseObject(body);
        answer.put("model", request.getString("model"));
        if (path.contains("embeddings")) {
            int size = fixedDimension > 0 ? fixedDimension : request.getIntValue("dimensions");
            // a vector that depends on the input only
            Random random = new Random(String.valueOf(request.get("input")).hashCode());
            double[] vector = new double[size];
            for (int i = 0; i < size; i++) {
                // Values are pseudo-random in [-1, 1), seeded by the input's hash, so they carry
                // none of the text's meaning as a real embedding would.
                vector[i] = random.nextDouble() * 2 - 1;
            }
            answer.put("object", "list");
            answer.put("data", new Object[]{Map.of("object", "embedding", "index", 0, "embedding", vector)});
        } else {
            JSONArray messages = request.getJSONArray("messages");
            String last = messages == null || messages.isEmpty() ? "" : messages.getJSONObject(messages.size() - 1).getString("content");
            answer.put("id", "chatcmpl-" + UUID.randomUUID());
            answer.put("object", "chat.completion");
            // The reply only echoes the last message's content after a fixed prefix; no text is
            // generated.
            answer.put("choices", new Object[]{Map.of("index", 0, "finish_reason", "stop",
                    "message", Map.of("role", "assistant", "content", "收到：" + last))});
        }
        send(ex, 200, answer);
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int code, JSONObject answer) throws IOException {
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
