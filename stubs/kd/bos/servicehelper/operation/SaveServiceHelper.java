// Host stand-in: saving to the data store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {

    /** A record with id 0 or none gets a new id first. */
    public static Object[] save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            String entity = record.getDataEntityType().getName();
            if (record.getLong("id") == 0L) {
                record.set("id", DB.genLongId(entity));
            }
            BusinessDataServiceHelper.store(record);
        }
        return records;
    }

    /**
     * Ignores option and runs no save validators or plugins, so every record succeeds, unlike the
     * platform's call.
     */
    public static OperationResult saveOperate(String entity, DynamicObject[] records, OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object saved : save(records)) {
            result.getSuccessPkIds().add(((DynamicObject) saved).getPkValue());
        }
        return result;
    }
}
