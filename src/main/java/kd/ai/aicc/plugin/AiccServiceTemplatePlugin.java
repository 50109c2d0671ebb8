/*
 * Handles the OK button of a template chooser: it reads the selected template, returns a JSON
 * string to the parent form, then closes. The form may be opened with custom param modelType
 * mapimodel. In that case the reply either points at an existing service whose number is the
 * template's bill number, or carries the template fields needed to create one. Otherwise it
 * carries just the template number.
 */
package kd.ai.aicc.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 选择模型模板，将模板信息回传给父页面
 */
public class AiccServiceTemplatePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click is never called for btnok.
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Clicks on other controls get only the base handling.
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        DynamicObject template = (DynamicObject) this.getModel().getValue("template");
        if (template == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择模板。", "AiccServiceTemplatePlugin_0", "ai-aicc-plugin"));
            return;
        }
        String billno = template.getString("billno");
        JSONObject data = new JSONObject();
        // The reply is JSON text, e.g. {"templateNo":"T1"} outside the mapimodel case, which the
        // parent receives as the child's return data.
        if ("mapimodel".equals(getView().getFormShowParameter().getCustomParam("modelType"))) {
            // An existing service of this template is opened instead of creating a second one.
            DynamicObject service = BusinessDataServiceHelper.loadSingle("aicc_service", new QFilter[]{new QFilter("number", "=", billno)});
            if (service != null) {
                data.put("type", "viewMapi");
                data.put("pk", service.getPkValue());
            } else {
                // The reverse of ServiceEditPlugin.buildDynamicObject.
                DynamicObject tenant = BusinessDataServiceHelper.loadSingle("aicc_mapi_tenant", new QFilter[]{new QFilter("enable", "=", "1")});
                DynamicObject basellm = template.getDynamicObject("basellm");
                data.put("type", "mapi");
                data.put("templateNo", billno);
                // True when any enabled aicc_mapi_tenant record exists; one such record is enough.
                data.put("active", tenant != null);
                data.put("modelTypeNumber", template.getString("modeltype"));
                data.put("contextLength", template.getString("context"));
                data.put("modelName", template.getString("modelname"));
                // A template without a base LLM gives llmType null, which fastjson leaves out when
                // writing the JSON text by default.
                data.put("llmType", basellm == null ? null : basellm.getString("number"));
                data.put("modelId", template.getString("model"));
                data.put("modelAbility", template.getString("abilitytag"));
            }
        } else {
            data.put("templateNo", billno);
        }
        getView().returnDataToParent(data.toJSONString());
        getView().close();
    }
}
