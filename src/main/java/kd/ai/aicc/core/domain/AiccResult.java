/*
 * Carries a model call's error code and message as a plain mutable pair; both are null until set.
 */
package kd.ai.aicc.core.domain;

/**
 * 模型调用结果
 */
public class AiccResult {
    private String errorCode;
    private String message;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
