/*
 * Maps template ability tags to the string codes stored on model services, e.g. reasoning maps to
 * 1.
 */
package kd.ai.aicc.core.domain.enuz;

/**
 * 模板能力标签与模型服务标签的对应
 */
public enum ModelAbilityEnum {
    GENERAL("general", "0"),
    REASONING("reasoning", "1"),
    VISION("vision", "2"),
    CODE("code", "3");

    private final String abilityKey;
    private final String modelValue;

    ModelAbilityEnum(String abilityKey, String modelValue) {
        this.abilityKey = abilityKey;
        this.modelValue = modelValue;
    }

    /**
     * Empty for an unknown ability key.
     */
    public static String getModelValueByAbilityKey(String abilityKey) {
        // Matching is exact and case-sensitive, so Reasoning or a null key yields the empty
        // string.
        for (ModelAbilityEnum ability : values()) {
            if (ability.abilityKey.equals(abilityKey)) {
                return ability.modelValue;
            }
        }
        return "";
    }
}
