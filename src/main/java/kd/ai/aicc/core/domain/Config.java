/*
 * Holds the public cloud settings that Utils.api2PostRequest reads. These are the base URL that
 * each request path is appended to, the secret key that keys the HMAC signature, and the proxy
 * user key sent as x-api-user.
 */
package kd.ai.aicc.core.domain;

/**
 * AI能力中心初始化配置：公有云服务地址与密钥
 */
public class Config {
    private String publicCloudServerUrl;
    private String secretKey;
    private String proxyUserSecretKey;

    public String getPublicCloudServerUrl() {
        return publicCloudServerUrl;
    }

    public void setPublicCloudServerUrl(String publicCloudServerUrl) {
        this.publicCloudServerUrl = publicCloudServerUrl;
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
}
