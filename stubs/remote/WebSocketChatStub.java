// Stands in for a remote Spark-style WebSocket chat API: checks the hmac-sha256 signature in the
// URL's authorization/date/host parameters and answers the last message's text in a few frames.
package remote;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class WebSocketChatStub extends WebSocketServer {
    private final String apiKey;
    private final String apiSecret;
    private final CountDownLatch started = new CountDownLatch(1);

    public WebSocketChatStub(String apiKey, String apiSecret) throws InterruptedException {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        start();
        started.await();
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort() + "/v3.1/chat";
    }

    public void onStart() {
        started.countDown();
    }

    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        URI uri = URI.create(handshake.getResourceDescriptor());
        Map<String, String> query = new HashMap<>();
        for (String pair : uri.getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String origin = "host: " + query.get("host") + "\ndate: " + query.get("date") + "\nGET " + uri.getPath() + " HTTP/1.1";
        String auth = String.format("api_key=\"%s\", algorithm=\"hmac-sha256\", headers=\"host date request-line\", signature=\"%s\"",
                apiKey, hmac(origin));
        conn.setAttachment(Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)).equals(query.get("authorization")));
    }

    public void onMessage(WebSocket conn, String message) {
        if (!Boolean.TRUE.equals(conn.getAttachment())) {
            conn.send(frame(11200, "signature mismatch", 2, null));
            return;
        }
        JSONArray texts = JSON.parseObject(message).getJSONObject("payload").getJSONObject("message").getJSONArray("text");
        String text = texts.getJSONObject(texts.size() - 1).getString("content");
        // Instead of a generated reply, the text of the last message is echoed back in chunks of
        // step characters, flagged 2 on the final frame and 1 before it; the real chat service
        // streams an answer produced by its model. For example, 7 characters give a step of 3 and
        // frames of 3, 3 and 1 characters.
        int step = Math.max(1, (text.length() + 2) / 3);
        for (int i = 0; i < text.length(); i += step) {
            boolean last = i + step >= text.length();
            conn.send(frame(0, "Success", last ? 2 : 1, text.substring(i, Math.min(text.length(), i + step))));
        }
    }

    private static String frame(int code, String message, int status, String content) {
        JSONObject header = new JSONObject().fluentPut("code", code).fluentPut("message", message).fluentPut("status", status);
        JSONObject frame = new JSONObject().fluentPut("header", header);
        if (content != null) {
            JSONObject text = new JSONObject().fluentPut("role", "assistant").fluentPut("content", content);
            frame.put("payload", new JSONObject().fluentPut("choices",
                    new JSONObject().fluentPut("status", status).fluentPut("text", new JSONArray().fluentAdd(text))));
        }
        return frame.toJSONString();
    }

    private String hmac(String origin) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(apiSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(origin.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    public void onError(WebSocket conn, Exception ex) {
    }
}
