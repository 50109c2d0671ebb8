/*
 * Reads and updates aicc_embedding_config records by primary key, mapping the stored fields onto
 * an EmbeddingConfig.
 */
package kd.ai.aicc.core.dao;

import kd.ai.aicc.core.domain.embedding.EmbeddingConfig;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class EmbeddingConfigDao {

    private static final String ENTITY = "aicc_embedding_config";

    /**
     * Null when no config has that id.
     */
    public static EmbeddingConfig getEmbeddingConfigById(long id) {
        DynamicObject object = BusinessDataServiceHelper.loadSingle(id, ENTITY);
        if (object == null) {
            return null;
        }
        EmbeddingConfig config = new EmbeddingConfig();
        config.setId(id);
        config.setNumber(object.getString("number"));
        config.setStatus(object.getString("status"));
        // The stored boolean becomes 1 or 0 on the domain object, e.g. true gives 1.
        config.setPreset(object.getBoolean("preset") ? 1 : 0);
        config.setDimension(object.getInt("dimension"));
        return config;
    }

    /**
     * Loads the whole record, sets only status and saves it. An id with no record is skipped
     * without any signal that nothing changed.
     */
    public static void updateEmbeddingConfigStatus(long id, String status) {
        DynamicObject object = BusinessDataServiceHelper.loadSingle(id, ENTITY);
        if (object != null) {
            object.set("status", status);
            SaveServiceHelper.save(new DynamicObject[]{object});
        }
    }
}
