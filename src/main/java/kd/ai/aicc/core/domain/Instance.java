/*
 * Describes one model service instance: where to call it, how to authorize, and the credentials
 * that each authorization type reads. Authorization.createPost picks among the model URL, auth
 * URL, client id, secret key and API key according to authType. XfWebSocketTestRunner signs with
 * the secret key and names the proxy user key as api_key. getHost is the only member with logic;
 * the rest are plain accessors.
 */
package kd.ai.aicc.core.domain;

import java.net.URI;

import kd.ai.aicc.core.AuthorizationType;

/**
 * 模型服务实例
 */
public class Instance {
    private AuthorizationType authType;
    private String modelUrl;
    private String authUrl;
    private String clientId;
    private String secretKey;
    private String proxyUserSecretKey;
    private String apiKey;
    private String parallelType;
    private int maxParallel;

    /**
     * The host part of the model URL, or the URL itself when it cannot be parsed.
     */
    public String getHost() {
        try {
            // A syntax error in URI.create and a relative URL without a host both fall back to the
            // raw value, e.g. api/chat is returned as is. A null model URL also lands in the catch
            // and gives null.
            String host = URI.create(modelUrl).getHost();
            return host != null ? host : modelUrl;
        } catch (Exception e) {
            return modelUrl;
        }
    }

    public AuthorizationType getAuthType() {
        return authType;
    }

    public void setAuthType(AuthorizationType authType) {
        this.authType = authType;
    }

    public String getModelUrl() {
        return modelUrl;
    }

    public void setModelUrl(String modelUrl) {
        this.modelUrl = modelUrl;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getProxyUserSecretKey() {
        return proxyUserSecretKey;
    }

    public void setProxyUserSecretKey(String proxyUserSecretKey) {
        this.proxyUserSecretKey = proxyUserSecretKey;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getParallelType() {
        return parallelType;
    }

    public void setParallelType(String parallelType) {
        this.parallelType = parallelType;
    }

    public int getMaxParallel() {
        return maxParallel;
    }

    public void setMaxParallel(int maxParallel) {
        this.maxParallel = maxParallel;
    }
}
