/*
 * Tests a WebSocket model instance. It signs the model URL with HMAC-SHA256 over host, date and
 * request line, connects, and sends the task body with the instance's client id as app_id in the
 * header. It then waits up to 60 seconds for an outcome. The socket callbacks run on the client's
 * own thread and the waiting thread runs run; the two share one CompletableFuture that holds a
 * success JSON or a fail JSON with a message.
 */
package kd.ai.aicc.core;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Task;
import kd.ai.aicc.core.util.EngineCacheUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * WebSocket 对话接口（星火式签名）的连接测试，结果写入本地缓存 wsTest_<任务id>
 */
public class XfWebSocketTestRunner {

    private static final Log logger = LogFactory.getLog(XfWebSocketTestRunner.class);

    public void run(Executor.TaskRunner runner) {
        Task task = runner.getTask();
        Instance instance = runner.getInstance();
        // 第一个结果生效：成功、错误码、异常或连接关闭
        CompletableFuture<JSONObject> done = new CompletableFuture<>();
        WebSocketClient client = null;
        try {
            client = new WebSocketClient(new URI(signUrl(instance))) {
                // Runs once the handshake succeeds. The task body must parse as a JSON object, and
                // any header already in it is replaced by one holding only app_id.
                public void onOpen(ServerHandshake handshake) {
                    JSONObject body = JSON.parseObject(task.getRequestBody());
                    body.put("header", Collections.singletonMap("app_id", instance.getClientId()));
                    send(body.toJSONString());
                }

                // A nonzero header code ends the test as a failure carrying the server's message.
                // Status 2 marks the final frame and ends the test as a success, and every other
                // frame is ignored while waiting.
                public void onMessage(String message) {
                    JSONObject header = JSON.parseObject(message).getJSONObject("header");
                    if (header.getIntValue("code") != 0) {
                        done.complete(fail(header.getString("message")));
                    } else if (header.getIntValue("status") == 2) {
                        done.complete(new JSONObject().fluentPut("result", "success"));
                    }
                }

                // Also fires when the finally block closes the socket after a success. The future
                // is already complete by then, so this failure does not replace the result.
                public void onClose(int code, String reason, boolean remote) {
                    done.complete(fail("closed: " + code + " " + reason));
                }

                public void onError(Exception e) {
                    done.complete(fail(e.getMessage()));
                }
            };
            client.connect();
            // Blocks the calling thread. After 60 seconds a TimeoutException is thrown and handled
            // below as a failure with its message.
            done.get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            logger.error("ws test task " + task.getId() + " failed", e);
            // Also covers a bad URI or a signing error thrown before connect. If a callback
            // already completed the future, this completion is ignored.
            done.complete(fail(e.getMessage()));
        } finally {
            if (client != null) {
                // Runs on success, failure and timeout alike, so no socket stays open after the
                // test.
                client.close();
            }
        }
        // join does not block here, because each path above has completed the future, either from
        // a callback or from the catch.
        EngineCacheUtil.getLocalCache("aicc").put("wsTest_" + task.getId(), done.join().toJSONString());
    }

    private static JSONObject fail(String message) {
        return new JSONObject().fluentPut("result", "fail").fluentPut("message", message);
    }

    /**
     * 模型地址加上 authorization、date、host 查询参数，签名用 usersecretkey 作 API key，secretkey 作 API secret
     */
    private static String signUrl(Instance instance) throws Exception {
        // Only the host and the path of the model URL enter the signed text.
        URI uri = URI.create(instance.getModelUrl());
        // RFC 1123 date in UTC; the same string is signed and sent as the date parameter.
        String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
        // Three lines joined by newlines, e.g. for host h and path /v1 the text is host: h, then
        // date: <date>, then GET /v1 HTTP/1.1.
        String origin = "host: " + uri.getHost() + "\ndate: " + date + "\nGET " + uri.getPath() + " HTTP/1.1";
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(instance.getSecretKey().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(origin.getBytes(StandardCharsets.UTF_8)));
        // The authorization text is Base64-encoded before URL encoding, so its quotes and commas
        // never appear raw in the query.
        String authorization = String.format("api_key=\"%s\", algorithm=\"hmac-sha256\", headers=\"host date request-line\", signature=\"%s\"",
                instance.getProxyUserSecretKey(), signature);
        return instance.getModelUrl() + "?authorization="
                + URLEncoder.encode(Base64.getEncoder().encodeToString(authorization.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)
                + "&date=" + URLEncoder.encode(date, StandardCharsets.UTF_8) + "&host=" + URLEncoder.encode(uri.getHost(), StandardCharsets.UTF_8);
    }
}
