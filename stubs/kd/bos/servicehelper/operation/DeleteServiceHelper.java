// Host stand-in: deleting from the data store.
package kd.bos.servicehelper.operation;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> table = BusinessDataServiceHelper.table(entity);
        synchronized (table) {
            List<Object> pks = table.values().stream().filter(record -> QFilter.matchAll(filters, record))
                    .map(DynamicObject::getPkValue).collect(Collectors.toList());
            pks.forEach(pk -> BusinessDataServiceHelper.remove(entity, pk));
            return pks.size();
        }
    }
}
