// Host stand-in: a data record of an entity, with values by property name.
package kd.bos.dataentity.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public class DynamicObject {
    private final MainEntityType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(MainEntityType type) {
        this.type = type;
        type.getFields().values().forEach(p -> values.put(p.getName(), p.getDefaultValue()));
        type.getEntries().values().forEach(t -> values.put(t.getName(), new DynamicObjectCollection(t)));
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    /** A dotted path reads through basedata values; "<field>_id" gives a basedata field's pk. */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object o = get(name.substring(0, dot));
            return o instanceof DynamicObject ? ((DynamicObject) o).get(name.substring(dot + 1)) : null;
        }
        if (!values.containsKey(name) && name.endsWith("_id")) {
            Object o = values.get(name.substring(0, name.length() - 3));
            return o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o;
        }
        return values.get(name);
    }

    /**
     * Any name is accepted here, and a field the type doesn't declare keeps its value unconverted,
     * whereas the host's DynamicObject rejects a property that its type lacks.
     */
    public void set(String name, Object value) {
        values.put(name, type.getProperty(name).convert(value));
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public long getLong(String name) {
        Object v = DynamicProperty.toNumber(get(name));
        return v == null ? 0L : ((Number) v).longValue();
    }

    public boolean getBoolean(String name) {
        return DynamicProperty.toBoolean(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** The stored values, for the data store's reference look-up. */
    public Collection<Object> values() {
        return values.values();
    }

    /** A copy whose entries are copied too; basedata values stay shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((k, v) -> copy.values.put(k, v instanceof DynamicObjectCollection ? ((DynamicObjectCollection) v).copy() : v));
        return copy;
    }
}
