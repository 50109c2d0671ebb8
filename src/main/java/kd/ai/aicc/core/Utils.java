/*
 * Holds shared helpers: one default HTTP client reused by Authorization and by the public cloud
 * call, the deployment mode read from a system property, and a signed POST to the public cloud
 * server. The POST reports failures as a returned map with errorCode -1 instead of throwing.
 */
package kd.ai.aicc.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.ai.aicc.core.domain.Config;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class Utils {

    /**
     * Created once and shared by all callers; each caller closes its own response, never the
     * client.
     */
    private static final CloseableHttpClient CLIENT = HttpClients.createDefault();

    /**
     * 部署方式，取自系统参数 aicc.deploy.method，未配置时为私有云
     */
    public static DeployMethod checkLicenseType() {
        String method = System.getProperty("aicc.deploy.method");
        // Any value that is not exactly a constant name, such as a lowercase private_clound, makes
        // valueOf throw IllegalArgumentException.
        return method == null || method.isEmpty() ? DeployMethod.PRIVATE_CLOUND : DeployMethod.valueOf(method);
    }

    public static CloseableHttpClient getClient() {
        return CLIENT;
    }

    /**
     * 调用公有云接口：用户密钥标明调用方，密钥以HMAC-SHA256签名"时间戳+请求体"；
     * 返回应答的JSON，调用失败时errorCode非"0"，message为失败原因
     */
    public static Map<String, Object> api2PostRequest(Config config, String path, String body) {
        Map<String, Object> result = new HashMap<>();
        try {
            HttpPost post = new HttpPost(config.getPublicCloudServerUrl() + path);
            // The same timestamp string is sent in x-api-timestamp and prefixed to the body in the
            // signed text, e.g. timestamp 1000 and body {} sign the text 1000{}.
            String timestamp = String.valueOf(System.currentTimeMillis());
            post.setHeader("x-api-user", config.getProxyUserSecretKey());
            post.setHeader("x-api-timestamp", timestamp);
            // The signature is the lowercase hex form of the HMAC-SHA256 of that text, keyed with
            // the UTF-8 bytes of the config's secret key.
            post.setHeader("x-api-signature", Hashing.hmacSha256(config.getSecretKey().getBytes(StandardCharsets.UTF_8))
                    .hashString(timestamp + body, StandardCharsets.UTF_8).toString());
            post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
            try (CloseableHttpResponse response = getClient().execute(post)) {
                JSONObject answer = JSON.parseObject(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
                // A JSON body is returned unchanged, whatever its errorCode. Only a body that
                // parses to null, such as an empty one, falls through to the status-line message
                // and errorCode -1.
                if (answer != null) {
                    return answer;
                }
                result.put("message", response.getStatusLine().toString());
            }
        } catch (Exception e) {
            // Network, signing and parse failures all end here, so callers get the exception
            // message with errorCode -1 instead of an exception.
            result.put("message", e.getMessage());
        }
        result.put("errorCode", "-1");
        return result;
    }
}
