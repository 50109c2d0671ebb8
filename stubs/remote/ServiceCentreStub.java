// Stands in for the public cloud's model service centre: POST /kapi/v2/aicc/getAllService answers
// {"errorCode":"0","data":[services]} to a caller whose name (x-api-user) is known and whose
// x-api-signature is the hex HMAC-SHA256 of x-api-timestamp + body under its secret.
package remote;

import com.alibaba.fastjson.JSONObject;
import com.google.common.hash.Hashing;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class ServiceCentreStub implements AutoCloseable {

    private final HttpServer server;

    public ServiceCentreStub(String user, String secret, List<Map<String, Object>> services) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/kapi/v2/aicc/getAllService", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Headers headers = exchange.getRequestHeaders();
            String sign = Hashing.hmacSha256(secret.getBytes(StandardCharsets.UTF_8))
                    .hashString(headers.getFirst("x-api-timestamp") + body, StandardCharsets.UTF_8).toString();
            JSONObject answer = new JSONObject();
            if (!user.equals(headers.getFirst("x-api-user"))) {
                answer.put("errorCode", "401");
                answer.put("message", "未知的调用方");
            } else if (!sign.equals(headers.getFirst("x-api-signature"))) {
                answer.put("errorCode", "401");
                answer.put("message", "签名校验失败");
            } else {
                answer.put("errorCode", "0");
                // Every authorised call gets the fixed service list passed to the constructor,
                // whereas the real service centre answers with the services it holds itself.
                answer.put("data", services);
            }
            byte[] out = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
