// Host stand-in: a property of an entity, with its type from the form metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicProperty {
    private final String name;
    private final String type;
    private final String refEntity;
    private final String displayName;

    /** type: text, combo, integer, long, checkbox, basedata (extra: the referenced entity), datetime; extra: the display name. */
    public DynamicProperty(String name, String type, String extra) {
        this.name = name;
        this.type = type;
        this.refEntity = "basedata".equals(type) ? extra : null;
        this.displayName = "basedata".equals(type) || extra == null ? name : extra;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(displayName);
    }

    public Object getDefaultValue() {
        switch (type) {
            case "integer": return 0;
            case "long": return 0L;
            case "checkbox": return false;
            default: return null;
        }
    }

    /** Converts a value to this property's type; a basedata field takes a record or its pk. */
    public Object convert(Object value) {
        if (value == null) {
            return getDefaultValue();
        }
        switch (type) {
            case "text":
            case "combo":
                return String.valueOf(value);
            case "integer":
                return ((Number) toNumber(value)).intValue();
            case "long":
                return ((Number) toNumber(value)).longValue();
            case "checkbox":
                return toBoolean(value);
            case "basedata":
                return value instanceof DynamicObject ? value : BusinessDataServiceHelper.loadSingle(value, refEntity);
            default:
                return value;
        }
    }

    public static Object toNumber(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            return s.isEmpty() ? 0 : Long.parseLong(s);
        }
        return value;
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equals(value.toString()));
    }
}
