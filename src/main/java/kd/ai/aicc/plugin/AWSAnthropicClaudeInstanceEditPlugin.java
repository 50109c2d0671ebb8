/*
 * Adjusts the context-address field on an instance edit form to match the selected service. It
 * runs after data binding and again whenever the service field changes, each time resetting the
 * field's caption and attaching a text tip. When the service number equals
 * AWS_ANTHROPIC_CLAUDE_MESSAGES, the caption asks for a model ID and the tip carries two
 * documentation links. For any other service, or none, the field shows its declared display name
 * and a plain fill-in prompt. Forms opened from a list are left unchanged.
 */
package kd.ai.aicc.plugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.util.StringUtils;

public class AWSAnthropicClaudeInstanceEditPlugin extends AbstractFormPlugin {
    /**
     * This is compared against the selected service's "number" property to choose the model-ID
     * caption branch.
     */
    private static final String AWS_ANTHROPIC_CLAUDE_MESSAGES = "AWS_ANTHROPIC_CLAUDE_MESSAGES";
    private static final String KEY_SERVICE = "service";
    private static final String KEY_CONTEXTURL = "contexturl";
    private static final String URL_AWS_MODEL_ID_LIST = "https://docs.aws.amazon.com/zh_cn/bedrock/latest/userguide/model-ids.html#model-ids-arns";
    private static final String URL_AWS_SUPPORTED_MODEL = "https://docs.aws.amazon.com/bedrock/latest/userguide/model-parameters-anthropic-claude-messages.html#claude-messages-supported-models";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        updateFieldDisplayName();
    }
    /**
     * 根据所选服务设置上下文地址字段的标题和提示
     */
    private void updateFieldDisplayName() {
        // A list view has no editable context-address field to relabel, so the method stops here.
        if (this.getView().getFormShowParameter() instanceof ListShowParameter) {
            return;
        }
        Object service = this.getModel().getValue(KEY_SERVICE);
        // The empty default sends a null service into the generic caption branch.
        String serviceNumber = "";
        if (service != null) {
            serviceNumber = ((DynamicObject) service).getString("number");
        }
        TextEdit aiccContexturl = this.getControl(KEY_CONTEXTURL);
        if (StringUtils.isNotEmpty(serviceNumber) && serviceNumber.equals(AWS_ANTHROPIC_CLAUDE_MESSAGES)) {
            aiccContexturl.setCaption(new LocaleString(ResManager.loadKDString("上下文地址(模型 ID)", "AWSAnthropicClaudeInstanceEditPlugin_0", "ai-aicc-plugin")));
            Tips tips = new Tips();
            tips.setType("text");
            StringBuilder sbTips = new StringBuilder();
            // The two URLs fill the %1$s and %2$s placeholders of the localized template, in that
            // order.
            sbTips.append(ResManager.loadKDString("支持的模型列表：%1$s\n具体的模型ID：%2$s\n",
                    "AWSAnthropicClaudeInstanceEditPlugin_1",
                    "ai-aicc-plugin",
                    URL_AWS_SUPPORTED_MODEL,
                    URL_AWS_MODEL_ID_LIST));
            tips.setContent(new LocaleString(sbTips.toString()));
            aiccContexturl.addTips(tips);

        } else {
            // This restores the caption the property declares, which undoes the model-ID caption
            // after the user switches to another service.
            aiccContexturl.setCaption(aiccContexturl.getProperty().getDisplayName());
            Tips tips = new Tips();
            tips.setType("text");
            tips.setContent(new LocaleString(ResManager.loadKDString("请填写上下文地址", "AWSAnthropicClaudeInstanceEditPlugin_3", "ai-aicc-plugin")));
            aiccContexturl.addTips(tips);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only a change to the service field re-runs the labeling; updateView pushes the new
        // caption and tip to the client.
        if (e.getProperty().getName().equals(KEY_SERVICE)) {
            updateFieldDisplayName();
            getView().updateView();
        }
    }
}
