/*
 * Lists model types, each with a Chinese caption localized through ResManager under its resource
 * key. The constant name is the value that is stored and compared, e.g. AiccServiceImpl filters
 * services by DOC_PARSE.
 */
package kd.ai.aicc.core.domain.enuz;

import kd.bos.dataentity.resource.ResManager;

/**
 * 模型类型
 */
public enum ModelType {
    LLM("大语言模型", "ModelType_0"),
    EMBEDDING("向量模型", "ModelType_1"),
    RERANK("重排序模型", "ModelType_2"),
    AUDIO("语音识别模型", "ModelType_3"),
    TTS("语音合成模型", "ModelType_4"),
    DOC_PARSE("文档解析", "ServiceEditPlugin_15178792");

    private final String caption;
    private final String resourceKey;

    ModelType(String caption, String resourceKey) {
        this.caption = caption;
        this.resourceKey = resourceKey;
    }

    public String getValue() {
        return name();
    }

    public String getName() {
        return ResManager.loadKDString(caption, resourceKey, "ai-aicc-plugin");
    }

    /**
     * Null for an unknown value.
     */
    public static ModelType getModel(String value) {
        // Compares with the constant name exactly, so doc_parse or null returns null rather than
        // DOC_PARSE.
        for (ModelType type : values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
