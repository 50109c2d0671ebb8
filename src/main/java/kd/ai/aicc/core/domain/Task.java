/*
 * Describes one model call: an id used in cache keys and logs, a stream flag, the JSON request
 * body that Authorization and XfWebSocketTestRunner send, and sourceCode. These are plain
 * accessors with no checks.
 */
package kd.ai.aicc.core.domain;

/**
 * 模型调用任务
 */
public class Task {
    private long id;
    private boolean stream;
    private String requestBody;
    private String sourceCode;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public String getSourceCode() {
        return sourceCode;
    }

    public void setSourceCode(String sourceCode) {
        this.sourceCode = sourceCode;
    }
}
