package kd.ai.aicc.core.domain.enuz;

import java.util.Locale;

/**
 * 模型名称与模型服务编码的对应
 */
public enum ServiceToNumberEnum {
    DEEPSEEK_R1("deepseek-r1"),
    DEEPSEEK_V3("deepseek-v3"),
    QWEN_MAX("qwen-max"),
    GLM_4("glm-4");

    private final String modelName;

    ServiceToNumberEnum(String modelName) {
        this.modelName = modelName;
    }

    /**
     * The number of the first model whose name the given name contains, ignoring case; empty when
     * none matches.
     */
    public static String getServiceNumberByName(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (ServiceToNumberEnum service : values()) {
            if (lower.contains(service.modelName)) {
                return service.name();
            }
        }
        return "";
    }
}
