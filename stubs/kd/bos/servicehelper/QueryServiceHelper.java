// Host stand-in: queries over the data store.
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /**
     * Ignores properties: the rows are whole records, not only the selected fields.
     */
    public static DynamicObjectCollection query(String entity, String properties, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity));
        rows.addAll(Arrays.asList(BusinessDataServiceHelper.load(entity, properties, filters)));
        return rows;
    }
}
