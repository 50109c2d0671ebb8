/*
 * Drives the model service list's sync button through each branch it can take. With the deploy
 * method set to private cloud it only reports that no sync is needed. As a public cloud client
 * with no saved config it asks for initialization first. With a config whose secret key is wrong,
 * the service centre rejects the signature and the existing record keeps its old name. With the
 * right key the sync succeeds, refreshes the list, updates the existing "sync-llm" record in place
 * and adds "sync-emb".
 */
package kd.ai.aicc.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.Test;
import remote.ServiceCentreStub;

class SyncServiceTest {

    /**
     * Opens a new list view each call, so the messages asserted after a click come only from that
     * click.
     */
    private static ListView sync() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("aicc_service");
        ListView view = (ListView) BaseView.open(parameter);
        view.clickItem("syncservice");
        return view;
    }

    private static DynamicObject service(String number) {
        return BusinessDataServiceHelper.loadSingle("aicc_service", new QFilter[]{new QFilter("number", "=", number)});
    }

    @Test
    void syncServiceFromPublicCloud() throws Exception {
        // Kept so the finally block can restore it, because System properties are shared by every
        // test in the JVM.
        String method = System.getProperty("aicc.deploy.method");
        // A record that already exists with the number the centre also sends; the sync must update
        // this row rather than add a second one.
        DynamicObject old = BusinessDataServiceHelper.newDynamicObject("aicc_service");
        old.set("number", "sync-llm");
        old.set("name", "旧名称");
        SaveServiceHelper.save(new DynamicObject[]{old});
        // The first map carries remote id 7, yet the test later expects old's own pk, so the sync
        // has to match records by number.
        List<Map<String, Object>> services = List.of(
                Map.of("id", 7L, "number", "sync-llm", "name", "通用大模型", "version", "2", "modeltype", "LLM", "enable", "1", "status", "C"),
                Map.of("number", "sync-emb", "name", "向量模型", "version", "1", "modeltype", "EMBEDDING", "enable", "1", "status", "C"));
        // The centre answers only for the key pair tenant-a / secret-a and serves the two maps
        // above.
        try (ServiceCentreStub centre = new ServiceCentreStub("tenant-a", "secret-a", services)) {
            System.setProperty("aicc.deploy.method", "PRIVATE_CLOUND");
            assertEquals(List.of("message:私有云租户无需同步模型服务"), sync().messages);

            System.setProperty("aicc.deploy.method", "PUBLIC_CLOUND_CLIENT");
            // No aicc_config record has been saved yet at this point.
            assertEquals(List.of("error:请先到首页进行初始化信息。"), sync().messages);

            DynamicObject config = BusinessDataServiceHelper.newDynamicObject("aicc_config");
            config.set("status", "C");
            config.set("publiccloudserverurl", centre.url());
            config.set("usersecretkey", "tenant-a");
            // A secret that differs from secret-a makes the signature check fail.
            config.set("secretkey", "wrong");
            SaveServiceHelper.save(new DynamicObject[]{config});
            assertEquals(List.of("error:同步数据失败，失败原因:签名校验失败"), sync().messages);
            // A failed sync must leave the stored record untouched.
            assertEquals("旧名称", service("sync-llm").getString("name"));

            config.set("secretkey", "secret-a");
            SaveServiceHelper.save(new DynamicObject[]{config});
            ListView view = sync();
            assertEquals(List.of("success:同步数据成功"), view.messages);
            // refreshed counts list refreshes; a successful sync must refresh the list at least
            // once.
            assertTrue(view.refreshed > 0);
            DynamicObject llm = service("sync-llm");
            assertEquals(old.getPkValue(), llm.getPkValue());
            // Exactly one "sync-llm" row must remain after the sync.
            assertEquals(1, BusinessDataServiceHelper.load("aicc_service", "", new QFilter[]{new QFilter("number", "=", "sync-llm")}).length);
            assertEquals("通用大模型", llm.getString("name"));
            assertEquals("EMBEDDING", service("sync-emb").getString("modeltype"));
        } finally {
            // Cleanup runs even when an assertion fails, so reruns start without these config and
            // service rows.
            DeleteServiceHelper.delete("aicc_config", new QFilter[]{new QFilter("usersecretkey", "=", "tenant-a")});
            for (String number : List.of("sync-llm", "sync-emb")) {
                DeleteServiceHelper.delete("aicc_service", new QFilter[]{new QFilter("number", "=", number)});
            }
            if (method == null) {
                System.clearProperty("aicc.deploy.method");
            } else {
                System.setProperty("aicc.deploy.method", method);
            }
        }
    }
}
