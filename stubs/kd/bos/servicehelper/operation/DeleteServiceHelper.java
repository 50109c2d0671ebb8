// Host stand-in: deleting from the data store.
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> table = BusinessDataServiceHelper.table(entity);
        synchronized (table) {
            int before = table.size();
            table.values().removeIf(record -> QFilter.matchAll(filters, record));
            return before - table.size();
        }
    }
}
