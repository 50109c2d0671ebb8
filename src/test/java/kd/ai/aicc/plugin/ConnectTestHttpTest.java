/*
 * These tests run the connecttest operation of the service bill over HTTP against a local
 * ModelEndpointStub. open() saves an API style of the given type with its test parameters, then a
 * service with one OAUTHTOKEN row holding the url and encoded key. It shows that bill with row 0
 * selected. test() clears the view's messages, runs the operation and joins what it reported with
 * "|", so each assert sees one run. The cases cover a right and a wrong key, an unreachable url, a
 * mismatched embedding dimension, unsupported model types and the rate limit on repeated tests.
 */
package kd.ai.aicc.plugin;

import static kd.ai.aicc.plugin.AiccFormsTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.encrypt.Encrypters;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.Test;
import remote.ModelEndpointStub;

class ConnectTestHttpTest {

    /** A saved service with one OAUTHTOKEN instance, opened with that row selected. */
    static BaseView open(String type, String testParams, Object embedding, String url, String key) {
        // The nanoTime suffix keeps each API style's number distinct across calls.
        DynamicObject llm = save("aicc_llm", "number", type + System.nanoTime(), "modeltype", type, "testparams", testParams);
        DynamicObject service = save("aicc_service", "number", "svc", "name", "svc", "modeltype", type,
                "llmtype", llm, "embeddingconfig", embedding);
        DynamicObject row = ((DynamicObjectCollection) service.get("entryentity")).addNew();
        row.set("authtype", "OAUTHTOKEN");
        row.set("modelurl", url);
        // The key is stored encoded, as the bill keeps credentials.
        row.set("apikey", Encrypters.encode(key));
        row.set("maxparallel", 10);
        SaveServiceHelper.save(new DynamicObject[]{service});
        BillShowParameter p = new BillShowParameter();
        p.setFormId("aicc_service");
        p.setPkId(service.getPkValue());
        BaseView view = BaseView.open(p);
        // connecttest acts on the selected entry row, so row 0 is selected before returning.
        view.selectEntryRows("entryentity", 0);
        return view;
    }

    static String test(BaseView view) {
        // The same view may be tested many times, so earlier messages are cleared first.
        view.messages.clear();
        view.invokeOperation("connecttest");
        return String.join("|", view.messages);
    }

    @Test
    void llmAnswersKeyAndUnreachableUrl() throws Exception {
        try (ModelEndpointStub endpoint = new ModelEndpointStub("sk-right")) {
            String url = endpoint.url("/v1/chat/completions");
            String body = "{\"model\":\"m\",\"messages\":[{\"role\":\"user\",\"content\":\"你好\"}]}";
            assertEquals("success:测试成功", test(open("LLM", body, null, url, "sk-right")));
            String failed = test(open("LLM", body, null, url, "sk-wrong"));
            // For a wrong key the failure tip carries the endpoint's own error text.
            assertTrue(failed.startsWith("tip:测试失败: ") && failed.contains("Incorrect API key provided: sk-wrong"), failed);
        }
        try (ModelEndpointStub closed = new ModelEndpointStub("k")) {
            // Closing the stub before use makes its url unreachable; the failure tip then has no
            // detail.
            closed.close();
            assertEquals("tip:测试失败", test(open("LLM", "{}", null, closed.url("/v1/chat/completions"), "k")));
        }
    }

    @Test
    void embeddingDimensionIsChecked() throws Exception {
        DynamicObject config = save("aicc_embedding_config", "number", "emb-small", "name", "emb", "dimension", 8);
        try (ModelEndpointStub endpoint = new ModelEndpointStub("sk-e")) {
            BaseView view = open("EMBEDDING", "{\"input\":\"你好\"}", config, endpoint.url("/v1/embeddings"), "sk-e");
            assertEquals("success:测试成功", test(view));
            // Forcing 4-element vectors against a config of 8 makes the same view fail on the
            // dimension check.
            endpoint.fixedDimension = 4;
            assertEquals("tip:测试失败,结果解析异常：向量维度4与配置维度8不一致", test(view));
        }
    }

    @Test
    void unsupportedTypesAndTooFrequentTests() {
        BaseView view = open("AUDIO", "{}", null, "http://127.0.0.1:1", "k");
        for (String type : new String[]{"AUDIO", "TTS", "DOC_PARSE"}) {
            // The type changes only on the bill model; the saved API style stays AUDIO.
            view.getModel().setValue("modeltype", type);
            assertTrue(test(view).startsWith("tip:暂不支持该模型类型测试"), type);
        }
        // Starting at 3 means the three type checks plus 17 more calls make 20 tests before the
        // asserted one, which is refused as too frequent.
        for (int i = 3; i < 20; i++) {
            test(view);
        }
        assertEquals("tip:测试过于频繁，请稍后再试！", test(view));
    }
}
