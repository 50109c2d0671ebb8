/*
 * These tests create a service from a template through the list's new button. STYLE and CONFIG are
 * saved once when the class loads and are referenced by every template that template() saves. The
 * custom path goes from the chooser's custom button to the create form, which demands a template
 * before it accepts OK. It then closes the chooser and fills a new bill that ends up as the list's
 * last child. The MAPI path, driven by chooseMapi, also needs an enabled tenant: it fills
 * connection fields from the tenant, and choosing the template again after saving reopens the
 * stored service.
 */
package kd.ai.aicc.plugin;

import static kd.ai.aicc.plugin.AiccFormsTest.save;
import static kd.ai.aicc.plugin.AiccServiceListPluginTest.openList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;

class AiccServiceTemplatePluginTest {
    /**
     * Static initializers run when the class loads, so these records exist before any test builds
     * a template.
     */
    static final DynamicObject STYLE = save("aicc_llm", "number", "TPL_STYLE", "modeltype", "LLM");
    static final DynamicObject CONFIG = save("aicc_embedding_config", "number", "tpl-emb");

    static DynamicObject template(String billno) {
        // The values are traced by the asserts: context "8k" becomes contexttoken "8192" (8 ×
        // 1024), model "deepseek-r1" becomes number "DEEPSEEK_R1", and embmaxlen 512 becomes
        // chunktoken 512.
        return save("aicc_service_template", "billno", billno, "modeltype", "LLM", "context", "8k", "modelname", "DeepSeek-R1 chat",
                "basellm", STYLE, "model", "deepseek-r1", "abilitytag", "reasoning", "embmaxlen", 512L, "url", "http://model",
                "authtype", "OAUTHTOKEN", "authurl", "http://auth", "clientid", "client", "embeddingconfig", CONFIG);
    }

    static BaseView last(BaseView view) {
        // The last child is the form shown most recently; an empty children list makes this throw.
        return view.children.get(view.children.size() - 1);
    }

    @Test
    void customTemplateFillsTheNewService() {
        DynamicObject template = template("TPL_CUSTOM");
        ListView list = openList();
        list.clickItem("tblnew");
        BaseView chooser = list.children.get(0);
        chooser.click("btncustom");
        BaseView create = chooser.children.get(0);
        create.click("btnok");
        // OK without a template leaves the tip on the create form itself and keeps it open.
        assertEquals(List.of("tip:请选择模板。"), create.messages);
        create.getModel().setValue("template", template.getPkValue());
        create.click("btnok");
        // The chooser being closed shows that the create form's result reached the list's
        // callback.
        assertTrue(chooser.closed);

        IDataModel model = last(list).getModel();
        assertEquals("DeepSeek-R1 chat", model.getValue("name"));
        assertEquals("1.0", model.getValue("version"));
        assertEquals("LLM", model.getValue("modeltype"));
        assertEquals("TPL_STYLE", ((DynamicObject) model.getValue("llmtype")).getString("number"));
        // The template's "8k" is stored on the bill as 8 × 1024 = 8192.
        assertEquals("8192", model.getValue("contexttoken"));
        assertEquals(CONFIG.getPkValue(), ((DynamicObject) model.getValue("embeddingconfig")).getPkValue());
        assertEquals(512, model.getValue("chunktoken"));
        // The template's ability tag is expected to show up as servicetag "1".
        assertEquals("1", model.getValue("servicetag"));
        assertEquals("deepseek-r1", model.getValue("configmodel"));
        // In the custom path the service number comes from the model name, upper-cased with the
        // hyphen turned into an underscore.
        assertEquals("DEEPSEEK_R1", model.getValue("number"));
        assertEquals(1, model.getEntryEntity("entryentity").size());
        // The single row gets defaults of 10 and QPS, and copies url, auth type, auth url and
        // client id from the template.
        assertEquals(List.of(10, "QPS", "http://model", "OAUTHTOKEN", "http://auth", "client"), List.of(model.getValue("maxparallel"),
                model.getValue("paralleltype"), model.getValue("modelurl"), model.getValue("authtype"), model.getValue("authurl"), model.getValue("clientid")));
    }

    static void chooseMapi(ListView list, DynamicObject template) {
        list.clickItem("tblnew");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("aicc_model_create_alert");
        parameter.setCustomParam("modelType", "mapimodel");
        // Reuses the close callback of the chooser opened by tblnew, so the create form's result
        // goes to the same list handler that the custom path uses.
        parameter.setCloseCallBack(list.children.get(0).getFormShowParameter().getCloseCallBack());
        list.showForm(parameter);
        BaseView create = last(list);
        create.getModel().setValue("template", template.getPkValue());
        create.click("btnok");
    }

    @Test
    void mapiTemplateNeedsATenantAndReopensItsService() {
        DynamicObject template = template("TPL_MAPI");
        // The tenant starts disabled so the first attempt is refused.
        DynamicObject tenant = save("aicc_mapi_tenant", "enable", "0", "proxyurl", "http://mapi/", "proxypath", "{\"LLM\":\"/v1/chat\"}", "apikey", "tenant-key");
        ListView list = openList();
        chooseMapi(list, template);
        assertEquals(List.of("error:请先开通模型服务。"), list.messages);
        // No bill is opened: the children are only the chooser and the create form.
        assertEquals(2, list.children.size());

        tenant.set("enable", "1");
        // tenant.set changes only the in-memory object, so the enabled flag is saved again under
        // the same id.
        save("aicc_mapi_tenant", "id", tenant.getPkValue(), "enable", "1", "proxyurl", "http://mapi/", "proxypath", "{\"LLM\":\"/v1/chat\"}", "apikey", "tenant-key");
        chooseMapi(list, template);
        BaseView bill = last(list);
        IDataModel model = bill.getModel();
        // Unlike the custom path, here the number is the template's billno.
        assertEquals("TPL_MAPI", model.getValue("number"));
        assertEquals(List.of("http://mapi/v1/chat", "OAUTHTOKEN", "mapi", "tenant-key"), List.of(model.getValue("modelurl"),
                model.getValue("authtype"), model.getValue("clientid"), model.getValue("secretkey")));
        assertTrue(bill.invokeOperation("save").isSuccess());

        // Choosing the same template after the save opens the stored bill by its id and leaves it
        // open, instead of starting a new bill.
        chooseMapi(list, template);
        assertEquals(model.getValue("id"), ((BaseShowParameter) last(list).getFormShowParameter()).getPkId());
        assertFalse(last(list).closed);
    }
}
