// Host stand-in: a filter over a property's value, with =, < and >.
package kd.bos.orm.query;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** True when every filter matches; no filters match everything. */
    public static boolean matchAll(QFilter[] filters, DynamicObject record) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(record)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean test(DynamicObject record) {
        Object actual = record.get(property);
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        if (actual == null || value == null) {
            return false;
        }
        int c;
        if (actual instanceof Date && value instanceof Date) {
            c = Long.compare(((Date) actual).getTime(), ((Date) value).getTime());
        } else if (actual instanceof Number && value instanceof Number) {
            c = Double.compare(((Number) actual).doubleValue(), ((Number) value).doubleValue());
        } else {
            c = actual.toString().compareTo(value.toString());
        }
        switch (cp) {
            case "=": return c == 0;
            case "<": return c < 0;
            case ">": return c > 0;
            // Any other operator, such as ">=", "<=", "!=" or "in", throws here, though the
            // platform's QFilter accepts them.
            default: throw new IllegalArgumentException(cp);
        }
    }
}
