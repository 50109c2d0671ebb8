/*
 * This test runs connecttest over WebSocket against a local WebSocketChatStub built with key1 and
 * secret1. It saves an API style whose test parameters form the chat request. It then saves a
 * service with two rows that differ only in secret key, the first correct and the second wrong.
 * After selecting and testing each row in turn, the collected messages must be a success and then
 * an error.
 */
package kd.ai.aicc.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.encrypt.Encrypters;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import remote.WebSocketChatStub;

class ConnectTestWebSocketTest {

    @Test
    void connectTestSignsAndReadsTheAnswer() throws Exception {
        WebSocketChatStub chat = new WebSocketChatStub("key1", "secret1");
        DynamicObject llm = BusinessDataServiceHelper.newDynamicObject("aicc_llm");
        llm.set("number", "spark");
        llm.set("modeltype", "LLM");
        // These test params are the request content sent during the connection test.
        llm.set("testparams", "{\"model\":\"generalv3\",\"payload\":{\"message\":{\"text\":[{\"role\":\"user\",\"content\":\"你好，请回答\"}]}}}");
        SaveServiceHelper.save(new DynamicObject[]{llm});
        DynamicObject service = BusinessDataServiceHelper.newDynamicObject("aicc_service");
        service.set("number", "ws1");
        service.set("modeltype", "LLM");
        service.set("llmtype", llm);
        // 第一行密钥正确，第二行错误
        for (String secret : new String[]{"secret1", "wrong"}) {
            DynamicObject row = ((DynamicObjectCollection) service.get("entryentity")).addNew();
            // The auth type is NONE, while the client id, secret and user secret are still filled
            // and stored encoded for the connection test to use.
            row.set("authtype", "NONE");
            row.set("modelurl", chat.url());
            row.set("maxparallel", 5);
            row.set("paralleltype", "QPS");
            row.set("clientid", Encrypters.encode("app1"));
            row.set("secretkey", Encrypters.encode(secret));
            row.set("usersecretkey", Encrypters.encode("key1"));
        }
        SaveServiceHelper.save(new DynamicObject[]{service});

        BillShowParameter p = new BillShowParameter();
        p.setFormId("aicc_service");
        p.setPkId(service.getPkValue());
        BaseView view = BaseView.open(p);
        // The selected entry row decides which row's credentials are tested.
        view.selectEntryRows("entryentity", 0);
        view.invokeOperation("connecttest");
        view.selectEntryRows("entryentity", 1);
        view.invokeOperation("connecttest");
        // Messages build up across both runs, so their order follows the row order.
        assertEquals(List.of("success:测试成功，连接正常。", "error:测试失败"), view.messages);
        chat.stop();
    }
}
