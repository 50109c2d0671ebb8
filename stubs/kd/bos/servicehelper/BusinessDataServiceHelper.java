// Host stand-in: the data store: records in memory per entity, handed out as copies; the tables that the form
// metadata names are written as records are saved and deleted.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private static final Map<String, Map<Object, DynamicObject>> STORE = new ConcurrentHashMap<>();

    /** The stored records of an entity by pk. */
    public static Map<Object, DynamicObject> table(String entity) {
        return STORE.computeIfAbsent(entity, e -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    /** Stores a record; where the metadata names tables, its row and entry rows there replace the old ones. */
    public static void store(DynamicObject record) {
        Map<Object, DynamicObject> table = table(record.getDataEntityType().getName());
        synchronized (table) {
            DynamicObject old = table.get(key(record.getPkValue()));
            if (old != null) {
                write(old, false);
            }
            write(record, true);
            table.put(key(record.getPkValue()), record.copy());
        }
    }

    /** Removes a stored record, and its rows from the tables. */
    public static void remove(String entity, Object pk) {
        DynamicObject old = table(entity).remove(key(pk));
        if (old != null) {
            write(old, false);
        }
    }

    /** Inserts or deletes by fid a record's row and its entry rows; a row without an id gets one. */
    private static void write(DynamicObject record, boolean insert) {
        MainEntityType type = record.getDataEntityType();
        String sqlTable = type.getTable();
        if (sqlTable != null && insert) {
            if (record.getLong("id") == 0L) {
                record.set("id", DB.genLongId(sqlTable));
            }
            List<Object> values = new ArrayList<>(List.of(record.getPkValue()));
            for (String field : type.getColumns().keySet()) {
                Object value = record.get(field);
                values.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value);
            }
            DB.update(DBRoute.of("aidb"), "insert into " + sqlTable + " (fid, " + String.join(", ", type.getColumns().values())
                    + ") values (?" + ", ?".repeat(type.getColumns().size()) + ")", values.toArray());
        } else if (sqlTable != null) {
            DB.update(DBRoute.of("aidb"), "delete from " + sqlTable + " where fid = ?", new Object[]{record.getPkValue()});
        }
        for (String entry : type.getEntries().keySet()) {
            ((DynamicObjectCollection) record.get(entry)).forEach(row -> write(row, insert));
        }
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
