// Host stand-in: the data store: records in memory per entity, handed out as copies.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private static final Map<String, Map<Object, DynamicObject>> STORE = new ConcurrentHashMap<>();

    /** The stored records of an entity by pk. */
    public static Map<Object, DynamicObject> table(String entity) {
        return STORE.computeIfAbsent(entity, e -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    public static Map<String, Map<Object, DynamicObject>> tables() {
        return STORE;
    }

    /** A pk as stored: numbers and numeric texts as Long. */
    public static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        return pk instanceof String && ((String) pk).matches("-?\\d+") ? Long.valueOf((String) pk) : pk;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] load(String entity, String properties, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        synchronized (table(entity)) {
            for (DynamicObject record : table(entity).values()) {
                if (QFilter.matchAll(filters, record)) {
                    found.add(record.copy());
                }
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject record = loadSingle(pk, type.getName());
            if (record != null) {
                found.add(record);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject record = table(entity).get(key(pk));
        return record == null ? null : record.copy();
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, "", filters);
    }

    public static DynamicObject loadSingle(String entity, String properties, QFilter[] filters) {
        DynamicObject[] found = load(entity, properties, filters);
        return found.length > 0 ? found[0] : null;
    }
}
