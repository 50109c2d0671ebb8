// Host stand-in: the look-up of records that refer to a basedata record.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataRefrenceHelper {

    /** One key for each other entity that has a record whose basedata field holds the given record. */
    public static List<BaseDataRefenceKey> getAllRefs(BasedataEntityType type, Object id) {
        List<BaseDataRefenceKey> refs = new ArrayList<>();
        for (Map.Entry<String, Map<Object, DynamicObject>> table : BusinessDataServiceHelper.tables().entrySet()) {
            synchronized (table.getValue()) {
                if (table.getValue().values().stream().anyMatch(r -> refersTo(r, type.getName(), BusinessDataServiceHelper.key(id)))) {
                    refs.add(new BaseDataRefenceKey(table.getKey()));
                }
            }
        }
        return refs;
    }

    private static boolean refersTo(DynamicObject record, String entity, Object id) {
        for (Object value : record.values()) {
            if (value instanceof DynamicObject && ((DynamicObject) value).getDataEntityType().getName().equals(entity)
                    && id.equals(BusinessDataServiceHelper.key(((DynamicObject) value).getPkValue()))) {
                return true;
            }
            if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).stream().anyMatch(row -> refersTo(row, entity, id))) {
                return true;
            }
        }
        return false;
    }
}
