/*
 * Inherits all behavior from AiccServiceTemplatePlugin and adds no members.
 */
package kd.ai.aicc.plugin;

public class AiccModelCreatePlugin extends AiccServiceTemplatePlugin {
}
