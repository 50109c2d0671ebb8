/*
 * These tests cover the model-service list form. They check that the toolbar follows the
 * aicc.deploy.method system property, that the new operation is refused, and that audit and
 * unaudit flip the enable flag of the selected rows. They also check the embedding-config menu
 * item and the rules of the set-center-model action. Each check opens a fresh ListView through
 * openList, and the AfterEach hook clears the property so one test's deploy method cannot leak
 * into the next. The service helper builds services through the bill form and is reused by the
 * template tests.
 */
package kd.ai.aicc.plugin;

import static kd.ai.aicc.plugin.AiccFormsTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.ai.gai.mservice.GaiPromptService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class AiccServiceListPluginTest {

    /**
     * Each call shows a new list view of aicc_service in app aicc, so its messages and children
     * start empty.
     */
    static ListView openList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("aicc_service");
        parameter.setAppId("aicc");
        return (ListView) BaseView.open(parameter);
    }

    @AfterEach
    void clearDeployMethod() {
        // Runs after every test, so tests that set a deploy method do not change the toolbar seen
        // by later tests.
        System.clearProperty("aicc.deploy.method");
    }

    @Test
    void toolbarFollowsTheDeployMethod() {
        // With no property set the sync button stays hidden, the same as server mode; only client
        // mode shows it and hides or disables the editing keys.
        assertFalse(openList().isVisible("syncservice"));
        System.setProperty("aicc.deploy.method", "PUBLIC_CLOUND_SERVER");
        assertFalse(openList().isVisible("syncservice"));
        System.setProperty("aicc.deploy.method", "PUBLIC_CLOUND_CLIENT");
        ListView client = openList();
        assertTrue(client.isVisible("syncservice"));
        for (String key : List.of("tblnew", "tbldel", "tblsubmit", "tblaudit", "tbldisable")) {
            assertFalse(client.isVisible(key), key);
        }
        for (String key : List.of("btnnew", "btnedit", "btndel")) {
            assertFalse(client.isEnabled(key), key);
        }
    }

    @Test
    void newIsCancelledAndAuditSetsEnable() {
        ListView list = openList();
        // The new operation is expected to be refused from this list when no deploy method is set.
        assertFalse(list.invokeOperation("new").isSuccess());

        DynamicObject first = save("aicc_service", "number", "AUD_1", "enable", "0");
        DynamicObject second = save("aicc_service", "number", "AUD_2", "enable", "0");
        // Only the first record is selected, so the second keeping "0" shows that audit changes
        // selected rows only.
        list.selectRows(first.getPkValue());
        list.invokeOperation("audit");
        assertEquals("1", BusinessDataServiceHelper.loadSingle(first.getPkValue(), "aicc_service").getString("enable"));
        assertEquals("0", BusinessDataServiceHelper.loadSingle(second.getPkValue(), "aicc_service").getString("enable"));
        // The first row is still selected, so unaudit acts on it and resets its flag to "0".
        list.invokeOperation("unaudit");
        assertEquals("0", BusinessDataServiceHelper.loadSingle(first.getPkValue(), "aicc_service").getString("enable"));
    }

    @Test
    void embeddingConfigItemOpensItsListInTheApp() {
        ListView list = openList();
        list.clickItem("baritemap1");
        // The first child is the form shown by the menu item, since this list view was opened
        // fresh.
        ListShowParameter child = (ListShowParameter) list.children.get(0).getFormShowParameter();
        assertEquals("aicc_embedding_config", child.getBillFormId());
        assertEquals("aicc", child.getAppId());
    }

    /** A service saved through the bill with one instance row; audited from the list when asked. */
    static Object service(String number, String modelType, boolean audited, boolean instanceEnable) {
        // The helper leaves one QPS row at index 0, and the model type set here overrides its LLM
        // default.
        BaseView bill = ServiceEditPluginTest.newService(number);
        bill.getModel().setValue("modeltype", modelType);
        bill.getModel().setValue("instanceenable", instanceEnable, 0);
        // Saving through the toolbar item runs the bill's save path, after which the model holds
        // the new id.
        bill.clickItem("bar_save");
        Object pk = bill.getModel().getValue("id");
        if (audited) {
            // Audits from a separate list so the caller's list collects only the message of its
            // own action.
            ListView list = openList();
            list.selectRows(pk);
            list.invokeOperation("audit");
        }
        return pk;
    }

    @Test
    void setCenterModelChecksTheService() {
        // Each case gives the number, model type, audited flag, instance-enabled flag and the
        // single expected message with its level prefix. The cases fail on type, then on an
        // unaudited service, then on an unusable instance; the last one passes.
        Object[][] cases = {
                {"CENTER_RERANK", "RERANK", true, true, "tip:只能选择模型类型为“LLM”的模型服务。"},
                {"CENTER_OFF", "LLM", false, true, "tip:只能选择”可用“的模型服务。"},
                {"CENTER_NO_INSTANCE", "LLM", true, false, "message:该模型服务未配置服务实例或服务实例不可用，请前往【Agent平台】-【配置中心】-【模型服务】中进行检查。"},
                {"CENTER_LLM", "LLM", true, true, "success:设置成功。"}};
        for (Object[] c : cases) {
            // A fresh list per case keeps list.messages down to that case's result.
            ListView list = openList();
            list.selectRows(service((String) c[0], (String) c[1], (boolean) c[2], (boolean) c[3]));
            list.clickItem("setcentermodel");
            assertEquals(List.of(c[4]), list.messages, (String) c[0]);
        }
        // Only the passing LLM case changes the center service; the rejected ones leave it alone.
        assertEquals("CENTER_LLM", GaiPromptService.getCenterService());

        ListView list = openList();
        // With two rows selected no message is shown and the center service stays CENTER_LLM.
        list.selectRows(service("CENTER_A", "LLM", true, true), service("CENTER_B", "LLM", true, true));
        list.clickItem("setcentermodel");
        assertTrue(list.messages.isEmpty());
        assertEquals("CENTER_LLM", GaiPromptService.getCenterService());
    }
}
