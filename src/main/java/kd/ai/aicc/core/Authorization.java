/*
 * Builds the HTTP POST that calls a model instance. The task's request body goes as JSON to the
 * instance's model URL, and the instance's authorization type decides which credential is added.
 * Two types first fetch an access token from the instance's auth URL with a client-credentials
 * request over the shared client from Utils. One type copies tenant and account ids from the
 * current request context instead of sending a key.
 */
package kd.ai.aicc.core;

import com.alibaba.fastjson.JSON;

import java.net.URI;

import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Task;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * 按实例的认证方式构造模型调用请求
 */
public class Authorization {

    /**
     * Any exception from the token fetch or from URI building is rethrown as IllegalStateException
     * with the same message. NONE and any unlisted type fall to default and leave the request
     * without a credential.
     */
    public static HttpPost createPost(Instance instance, Task task) {
        HttpPost post = new HttpPost(instance.getModelUrl());
        post.setEntity(new StringEntity(task.getRequestBody(), ContentType.APPLICATION_JSON));
        try {
            switch (instance.getAuthType()) {
                case OAUTHTOKEN:
                    // MAPI 实例的密钥存于 secretkey
                    String key = StringUtils.isEmpty(instance.getApiKey()) ? instance.getSecretKey() : instance.getApiKey();
                    post.addHeader("Authorization", "Bearer " + key);
                    break;
                case BAIDU:
                    // The token is appended as the access_token query parameter rather than sent
                    // as a header, and the rest of the model URL is kept.
                    post.setURI(new URIBuilder(post.getURI()).addParameter("access_token", getToken(instance)).build());
                    break;
                case XMINDAI:
                    // Uses the same client-credentials token fetch, but sends the token as a
                    // bearer header.
                    post.addHeader("Authorization", "Bearer " + getToken(instance));
                    break;
                case KD_DATA_PACKAGE:
                    // Tenant and account ids come from the current RequestContext rather than from
                    // the instance, so this case carries no key at all.
                    RequestContext context = RequestContext.get();
                    post.addHeader("tenantid", context.getTenantId());
                    post.addHeader("accountid", context.getAccountId());
                    break;
                default:
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return post;
    }

    /**
     * 客户端凭证方式从认证地址获取 access_token
     */
    private static String getToken(Instance instance) throws Exception {
        // The client id and secret key travel as query parameters of a POST with no body. The
        // response body is parsed as a JSON object and its access_token field is returned, which
        // is null when the field is absent.
        URI uri = new URIBuilder(instance.getAuthUrl()).addParameter("grant_type", "client_credentials")
                .addParameter("client_id", instance.getClientId())
                .addParameter("client_secret", instance.getSecretKey()).build();
        // Try-with-resources closes the response, while the shared client stays open for later
        // calls.
        try (CloseableHttpResponse response = Utils.getClient().execute(new HttpPost(uri))) {
            return JSON.parseObject(EntityUtils.toString(response.getEntity(), "UTF-8")).getString("access_token");
        }
    }
}
