/*
 * These tests cover the model-service bill editor. They check field visibility by model type, a
 * custom context entered in K and stored times 1024, and the data-package switch that rewrites
 * every row after a confirmation. They also check credential fields per auth type with row
 * renumbering, API-style F7 filtering, save validation and number uniqueness, the confirmation
 * before saving an embedding service with an enabled instance, and delete. The three static
 * fixtures are saved when the class loads. newService builds a ready-to-save LLM bill that other
 * tests also use, and stored() reads records back by number.
 */
package kd.ai.aicc.plugin;

import static kd.ai.aicc.plugin.AiccFormsTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ServiceEditPluginTest {
    /**
     * Fixtures saved once at class load: an LLM style, an EMBEDDING style and a dimension-4
     * embedding config.
     */
    static final DynamicObject LLM_STYLE = save("aicc_llm", "number", "STYLE_LLM", "modeltype", "LLM", "testparams", "{\"model\":\"m\"}");
    static final DynamicObject EMB_STYLE = save("aicc_llm", "number", "STYLE_EMB", "modeltype", "EMBEDDING", "testparams", "{\"input\":\"hi\"}");
    static final DynamicObject EMB_CONFIG = save("aicc_embedding_config", "number", "emb-small", "name", "emb", "dimension", 4);

    /**
     * A null pk opens a new bill; the app id is set to aicc.
     */
    static BaseView open(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("aicc_service");
        parameter.setPkId(pk);
        parameter.setAppId("aicc");
        return BaseView.open(parameter);
    }

    /** A new LLM service with a number, an API style and one QPS row. */
    static BaseView newService(String number) {
        BaseView view = open(null);
        IDataModel model = view.getModel();
        model.setValue("number", number);
        model.setValue("modeltype", "LLM");
        model.setValue("llmtype", LLM_STYLE.getPkValue());
        // A new bill starts without rows, so this adds the row at index 0 that the values below
        // fill.
        view.invokeOperation("newentry");
        model.setValue("paralleltype", "QPS", 0);
        model.setValue("maxparallel", 10, 0);
        return view;
    }

    static DynamicObject stored(String number) {
        // Returns null when no service has this number, which the invalid-save test relies on.
        return BusinessDataServiceHelper.loadSingle("aicc_service", new QFilter[]{new QFilter("number", "=", number)});
    }

    @Test
    void fieldsFollowTheModelType() {
        BaseView view = open(null);
        view.getModel().setValue("modeltype", "EMBEDDING");
        // EMBEDDING hides context and limit settings and shows chunk size and embedding config;
        // AUDIO hides the API style and makes the owner required; LLM turns these back.
        assertFalse(view.isVisible("contexttoken") || view.isVisible("limitconfig"));
        assertTrue(view.isVisible("chunktoken") && view.isVisible("embeddingconfig"));
        view.getModel().setValue("modeltype", "AUDIO");
        assertFalse(view.isVisible("llmtype"));
        assertTrue(view.<FieldEdit>getControl("modelowner").isMustInput());
        view.getModel().setValue("modeltype", "LLM");
        assertTrue(view.isVisible("contexttoken") && view.isVisible("llmtype"));
        assertFalse(view.isVisible("chunktoken") || view.<FieldEdit>getControl("modelowner").isMustInput());

        // Opening saved records checks that visibility is also applied when a record loads, not
        // only when the type changes.
        BaseView rerank = open(save("aicc_service", "number", "RR", "modeltype", "RERANK").getPkValue());
        assertFalse(rerank.isVisible("limitconfig") || rerank.isVisible("chunktoken") || rerank.isVisible("embeddingconfig"));
        BaseView docParse = open(save("aicc_service", "number", "DP", "modeltype", "DOC_PARSE").getPkValue());
        assertFalse(docParse.isVisible("flexpanelap2"));
    }

    @Test
    void customContextIsShownInKAndStoredTimes1024() {
        BaseView view = newService("SVC_CTX");
        // "-1" selects a custom context, which shows the customtoken field.
        view.getModel().setValue("contexttoken", "-1");
        assertTrue(view.isVisible("customtoken"));
        view.getModel().setValue("customtoken", 32);
        // 2000 is above the QPS limit of 1000, so this save fails, and customtoken must still read
        // 32 afterwards.
        view.getModel().setValue("maxparallel", 2000, 0);
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals(32, view.getModel().getValue("customtoken"));
        view.getModel().setValue("maxparallel", 10, 0);
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals(32, view.getModel().getValue("customtoken"));
        // The form shows 32 while storage holds 32 × 1024 = 32768.
        assertEquals(32768, stored("SVC_CTX").getInt("customtoken"));

        BaseView reopened = open(stored("SVC_CTX").getPkValue());
        // Reopening divides the stored value back to 32.
        assertEquals(32, reopened.getModel().getValue("customtoken"));
        reopened.getModel().setValue("modeltype", "EMBEDDING");
        assertFalse(reopened.isVisible("customtoken"));
        reopened.getModel().setValue("modeltype", "LLM");
        assertTrue(reopened.isVisible("customtoken"));
    }

    @Test
    void dataPackageAsksThenRewritesEveryRow() {
        BaseView view = newService("SVC_PKG");
        // Adds a second row and gives row 0 its own url, so the rewrite is seen to replace both
        // rows.
        view.invokeOperation("newentry");
        view.getModel().setValue("modelurl", "http://own", 0);
        // Turning the package on asks first; answering Yes sets every row to KD_DATA_PACKAGE with
        // the default proxy url.
        view.getModel().setValue("kddatapackage", true);
        assertNotNull(view.confirmMessage);
        view.answerConfirm(MessageBoxResult.Yes);
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            assertEquals("KD_DATA_PACKAGE", row.getString("authtype"));
            assertEquals("http://127.0.0.1:8080/maas/proxy/v1/chat/completions", row.getString("modelurl"));
        }
        // Package rows hide the API key field.
        assertFalse(view.<CardEntry>getControl("entryentity").isChildVisible(1, "apikey"));

        // With the property set, the url becomes that base plus "/proxy/v1/chat/completions".
        System.setProperty("aicc.auth.llmpackage.url", "http://package");
        try {
            // The switch is turned off and on again so the confirmation is raised once more.
            view.getModel().setValue("kddatapackage", false);
            view.getModel().setValue("kddatapackage", true);
            view.answerConfirm(MessageBoxResult.Yes);
            assertEquals("http://package/proxy/v1/chat/completions", view.getModel().getValue("modelurl", 1));
        } finally {
            // Cleared in finally so other tests see the default package url.
            System.clearProperty("aicc.auth.llmpackage.url");
        }
    }

    @Test
    void rowsShowTheirCredentialsAndAreRenumbered() {
        BaseView view = newService("SVC_ROWS");
        CardEntry cards = view.getControl("entryentity");
        // OAUTHTOKEN shows the API key and hides the client id; BAIDU hides the API key and shows
        // the secret key.
        view.getModel().setValue("authtype", "OAUTHTOKEN", 0);
        assertTrue(cards.isChildVisible(0, "apikey") && !cards.isChildVisible(0, "clientid"));
        view.getModel().setValue("authtype", "BAIDU", 0);
        assertTrue(!cards.isChildVisible(0, "apikey") && cards.isChildVisible(0, "secretkey"));

        // Three rows in all; deleting the first renumbers the others, so the row now at index 1
        // has num 2.
        view.invokeOperation("newentry");
        view.invokeOperation("newentry");
        view.selectEntryRows("entryentity", 0);
        view.invokeOperation("deleteentry");
        assertEquals(2, view.getModel().getValue("num", 1));
    }

    @Test
    void apiStyleF7AndEmbeddingButton() {
        BaseView view = open(null);
        view.getModel().setValue("modeltype", "EMBEDDING");
        // The style F7 lists only EMBEDDING styles, STYLE_EMB among them.
        ListView f7 = view.openF7("llmtype");
        assertTrue(f7.rows().stream().allMatch(r -> "EMBEDDING".equals(r.getString("modeltype"))));
        assertTrue(f7.rows().stream().anyMatch(r -> "STYLE_EMB".equals(r.getString("number"))));

        view.click("buttonap1");
        // Index 1, because the F7 list opened above is child 0.
        ListShowParameter list = (ListShowParameter) view.children.get(1).getFormShowParameter();
        assertEquals("aicc_embedding_config", list.getBillFormId());
        assertEquals("aicc", list.getAppId());
    }

    @Test
    void saveRefusesInvalidServices() {
        // Each entry maps an expected message to field and value pairs applied after newService;
        // the RPM limit is 60000.
        Map<String, String[]> cases = Map.of(
                "tip:QPS策略最大并发数超出1000限制", new String[]{"maxparallel", "1001"},
                "tip:RPM策略最大并发数超出60000限制", new String[]{"paralleltype", "RPM", "maxparallel", "60001"},
                "tip:请填写API出入参样式", new String[]{"llmtype", null},
                "tip:请填写Embedding名称配置", new String[]{"modeltype", "EMBEDDING"},
                "tip:请填写认证URL地址", new String[]{"authtype", "XMINDAI"},
                "error:请求体body字段解析格式异常，请检查是否符合JSON规范。", new String[]{"customparam", "{bad"},
                "error:请求头header字段解析格式异常，请检查是否符合JSON规范。", new String[]{"customheader", "[1"});
        cases.forEach((message, change) -> {
            // Every case gets a fresh bill under the number SVC_BAD; since no save succeeds, that
            // number is never stored.
            BaseView view = newService("SVC_BAD");
            for (int i = 0; i < change.length; i += 2) {
                view.getModel().setValue(change[i], change[i + 1]);
            }
            assertFalse(view.invokeOperation("save").isSuccess(), message);
            assertTrue(view.messages.contains(message), message + " " + view.messages);
        });
        assertNull(stored("SVC_BAD"));
    }

    @Test
    void saveStoresANewServiceOnceByNumber() {
        BaseView view = newService("SVC_NEW");
        // With tablestatus false the service is stored with enable "0".
        view.getModel().setValue("tablestatus", false);
        view.getModel().setValue("clientid", "cid", 0);
        assertTrue(view.invokeOperation("save").isSuccess());
        DynamicObject saved = stored("SVC_NEW");
        assertEquals(view.getModel().getValue("id"), saved.getPkValue());
        assertEquals("0", saved.getString("enable"));
        String clientId = ((DynamicObjectCollection) saved.get("entryentity")).get(0).getString("clientid");
        // The client id is stored encrypted and decodes back to "cid".
        assertTrue(Encrypters.isEncrypted(clientId) && "cid".equals(Encrypters.decode(clientId)));

        BaseView again = newService("SVC_NEW_2");
        // A failed save first; then the duplicate number fails twice with the same error each
        // time, and only one record with that number exists.
        again.getModel().setValue("maxparallel", 2000, 0);
        assertFalse(again.invokeOperation("save").isSuccess());
        again.getModel().setValue("maxparallel", 10, 0);
        again.getModel().setValue("number", "SVC_NEW");
        assertFalse(again.invokeOperation("save").isSuccess());
        assertFalse(again.invokeOperation("save").isSuccess());
        assertEquals(2, again.messages.stream().filter("error:“服务编码” 值 “SVC_NEW” 已存在，请输入其他值"::equals).count());
        assertEquals(1, BusinessDataServiceHelper.load("aicc_service", "", new QFilter[]{new QFilter("number", "=", "SVC_NEW")}).length);
    }

    @Test
    void savingAnEmbeddingServiceWithAnOpenInstanceAsksFirst() {
        BaseView view = newService("SVC_EMB");
        view.getModel().setValue("modeltype", "EMBEDDING");
        view.getModel().setValue("llmtype", EMB_STYLE.getPkValue());
        view.getModel().setValue("embeddingconfig", EMB_CONFIG.getPkValue());
        view.getModel().setValue("instanceenable", true, 0);
        // This first save goes through the operation directly; the prompt is checked on the
        // toolbar save below.
        view.invokeOperation("save");

        BaseView edit = open(stored("SVC_EMB").getPkValue());
        edit.getModel().setValue("name", "renamed");
        edit.clickItem("bar_save");
        // With an enabled instance on an embedding service, the toolbar save asks for confirmation
        // before storing anything.
        assertEquals("存在开启的实例，建议测试通过后再开启", edit.confirmMessage);
        // Before the answer nothing is written, so the stored name is still null.
        assertNull(stored("SVC_EMB").getString("name"));
        edit.answerConfirm(MessageBoxResult.Yes);
        assertEquals("renamed", stored("SVC_EMB").getString("name"));
    }

    @Test
    void deleteIgnoresInstancesAndTasks() {
        DynamicObject service = save("aicc_service", "number", "SVC_DEL", "modeltype", "LLM");
        // A linked instance and a linked task do not block deleting the service.
        save("aicc_instance", "service", service);
        save("aicc_task", "service", service);
        assertTrue(open(service.getPkValue()).invokeOperation("delete").isSuccess());
        assertNull(stored("SVC_DEL"));
    }
}
