/*
 * These tests cover the embedding-config form and list. open() shows a record by id, or a new one
 * when given null. status() reloads a record's status from storage, or returns null when the
 * record is gone. The form is expected to show status C for presets and for new saves, and status
 * A with the dimension locked for a config a service refers to. A number containing Chinese
 * characters is rejected on save. The list deletes only non-preset rows that no service refers to,
 * and a row that fails to delete keeps status C.
 */
package kd.ai.aicc.plugin;

import static kd.ai.aicc.plugin.AiccFormsTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class EmbeddingConfigTest {

    /**
     * A null pk opens an empty record for creation.
     */
    static BaseView open(Object pk) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("aicc_embedding_config");
        parameter.setPkId(pk);
        return BaseView.open(parameter);
    }

    static String status(DynamicObject config) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(config.getPkValue(), "aicc_embedding_config");
        // Returns null when the record no longer exists, so tests can tell a deletion from an
        // unchanged status.
        return stored == null ? null : stored.getString("status");
    }

    @Test
    void formShowsStatusLocksReferencedDimensionAndSaves() {
        // A preset config opens with status C.
        DynamicObject preset = save("aicc_embedding_config", "number", "preset", "preset", true);
        assertEquals("C", open(preset.getPkValue()).getModel().getValue("status"));
        DynamicObject used = save("aicc_embedding_config", "number", "used");
        // A service referring to this config makes it open with status A and a locked dimension
        // field.
        save("aicc_service", "number", "USES_CONFIG", "embeddingconfig", used);
        BaseView view = open(used.getPkValue());
        assertEquals("A", view.getModel().getValue("status"));
        assertFalse(view.isEnabled("dimension"));
        // A config no service refers to keeps its dimension editable.
        assertTrue(open(save("aicc_embedding_config", "number", "free").getPkValue()).isEnabled("dimension"));

        BaseView created = open(null);
        created.getModel().setValue("number", "向量");
        // A number with Chinese characters fails save with the error shown below.
        assertFalse(created.invokeOperation("save").isSuccess());
        assertTrue(created.messages.contains("error:编码不能包含中文"));
        created.getModel().setValue("number", "emb-new");
        assertTrue(created.invokeOperation("save").isSuccess());
        // A newly saved config is stored with status C.
        assertEquals("C", BusinessDataServiceHelper.loadSingle(created.getModel().getValue("id"), "aicc_embedding_config").getString("status"));
    }

    @Test
    void listDeletesOnlyNonPresetAndRestoresFailedRows() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("aicc_embedding_config");
        ListView list = (ListView) BaseView.open(parameter);
        DynamicObject plain = save("aicc_embedding_config", "number", "plain", "status", "C");
        DynamicObject preset = save("aicc_embedding_config", "number", "preset2", "status", "C", "preset", true);
        list.selectRows(plain.getPkValue(), preset.getPkValue());
        // A selection that contains a preset row gets a tip and neither row is deleted, so both
        // keep status C.
        list.invokeOperation("delete");
        assertTrue(list.messages.contains("tip:只能删除非预置数据。"));
        assertEquals("C", status(plain));
        assertEquals("C", status(preset));

        DynamicObject referenced = save("aicc_embedding_config", "number", "referenced", "status", "C");
        save("aicc_service", "number", "REFERS", "embeddingconfig", referenced);
        list.selectRows(plain.getPkValue(), referenced.getPkValue());
        list.invokeOperation("delete");
        // Without a preset in the selection, the plain row is deleted.
        assertNull(status(plain));
        assertNotNull(status(referenced));
        // The row a service still refers to survives the delete with its status left at C.
        assertEquals("C", status(referenced));
    }
}
