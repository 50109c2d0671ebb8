package kd.ai.aicc.core;

/**
 * 实例认证方式
 */
public enum AuthorizationType {
    NONE, OAUTHTOKEN, BAIDU, XMINDAI, KD_DATA_PACKAGE;

    /**
     * An empty or unknown text gives NONE.
     */
    public static AuthorizationType parse(String text) {
        for (AuthorizationType type : values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return NONE;
    }
}
