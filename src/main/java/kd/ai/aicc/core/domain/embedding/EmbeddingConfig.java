/*
 * Mirrors one aicc_embedding_config record as EmbeddingConfigDao fills it. It holds id, number,
 * status, preset as 1 or 0 rather than a boolean, and the vector dimension that
 * EmbeddingRequestAdapter sends as dimensions.
 */
package kd.ai.aicc.core.domain.embedding;

/**
 * Embedding名称配置
 */
public class EmbeddingConfig {
    private long id;
    private String number;
    private String status;
    private int preset;
    private int dimension;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getPreset() {
        return preset;
    }

    public void setPreset(int preset) {
        this.preset = preset;
    }

    public int getDimension() {
        return dimension;
    }

    public void setDimension(int dimension) {
        this.dimension = dimension;
    }
}
