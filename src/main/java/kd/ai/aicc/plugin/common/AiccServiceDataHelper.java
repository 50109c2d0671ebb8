/*
 * Saves model services received from the public cloud into aicc_service, matching existing records
 * by number and saving all of them in one batch.
 */
package kd.ai.aicc.plugin.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 模型服务数据：保存从公有云同步的模型服务
 */
public class AiccServiceDataHelper {

    /**
     * 保存应答data中的模型服务（每项为 字段名->值），编码已存在的更新，其余新增；本地记录保留自己的id
     */
    public static void SaveAiccService(Map<String, Object> result) {
        List<DynamicObject> services = new ArrayList<>();
        // Expects result to hold a data list of maps whose keys are aicc_service field names,
        // since each key is set on the record as is.
        for (Object item : (List<?>) result.get("data")) {
            Map<?, ?> data = (Map<?, ?>) item;
            DynamicObject service = BusinessDataServiceHelper.loadSingle("aicc_service",
                    new QFilter[]{new QFilter("number", "=", data.get("number"))});
            if (service == null) {
                service = BusinessDataServiceHelper.newDynamicObject("aicc_service");
            }
            for (Map.Entry<?, ?> field : data.entrySet()) {
                // Every field except id is copied, including number, so cloud values overwrite
                // local values of the same fields.
                if (!"id".equals(field.getKey())) {
                    service.set((String) field.getKey(), field.getValue());
                }
            }
            services.add(service);
        }
        // All records go in a single save. A number that is not yet stored but appears twice in
        // data yields two new records, because each look-up sees only rows saved before this call.
        SaveServiceHelper.save(services.toArray(new DynamicObject[0]));
    }
}
