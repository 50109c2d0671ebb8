/*
 * Builds the JSON body for an embedding test. It starts from the test parameters stored for an API
 * style and overrides model and dimensions from an embedding config.
 */
package kd.ai.aicc.core.domain.embedding;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.aicc.core.dao.EmbeddingConfigDao;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Embedding 测试请求体
 */
public class EmbeddingRequestAdapter {

    /**
     * API样式的测试参数，model 取 embedding 配置的编码，dimensions 取其维度
     */
    public static String getRequest(String apiStyleNumber, long configId, IFormView view) {
        // Requires an aicc_llm record with this number and an embedding config with this id. The
        // stored testparams must be JSON object text.
        DynamicObject llm = BusinessDataServiceHelper.loadSingle("aicc_llm",
                new QFilter[]{new QFilter("number", "=", apiStyleNumber)});
        EmbeddingConfig config = EmbeddingConfigDao.getEmbeddingConfigById(configId);
        JSONObject body = JSON.parseObject(llm.getString("testparams"));
        // put replaces any model or dimensions already in testparams, e.g. config number E1 with
        // dimension 1024 gives model E1 and dimensions 1024 next to the stored fields.
        body.put("model", config.getNumber());
        body.put("dimensions", config.getDimension());
        return body.toJSONString();
    }
}
