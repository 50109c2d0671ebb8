// Host stand-in: an entity's type: its fields and entries, and its form's plug-ins and controls, read from the form metadata.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType {
    private final String name;
    private final Map<String, DynamicProperty> fields = new LinkedHashMap<>();
    private final Map<String, MainEntityType> entries = new LinkedHashMap<>();
    private final Map<String, String> controls = new HashMap<>();
    private final List<String> plugins = new ArrayList<>();
    private final List<String> listPlugins = new ArrayList<>();
    private final Map<String, String> columns = new LinkedHashMap<>();
    private String table;

    public MainEntityType(String name) {
        this.name = name;
    }

    /** One metadata line: plugin, listplugin, table, field, column, entry (with its table) or control. */
    void parse(String line) {
        String[] t = line.trim().split("\\s+", 4);
        switch (t[0]) {
            case "plugin": plugins.add(t[1]); break;
            case "listplugin": listPlugins.add(t[1]); break;
            case "table": table = t[1]; break;
            case "entry":
                entries.put(t[1], new MainEntityType(t[1]));
                entries.get(t[1]).table = t.length > 2 ? t[2] : null;
                controls.put(t[1], "cardentry");
                break;
            case "control": controls.put(t[1], t[2]); break;
            case "field":
            case "column":
                int dot = t[1].indexOf('.');
                MainEntityType owner = dot > 0 ? entries.get(t[1].substring(0, dot)) : this;
                String key = t[1].substring(dot + 1);
                if ("column".equals(t[0])) {
                    owner.columns.put(key, t[2]);
                } else {
                    owner.fields.put(key, new DynamicProperty(key, t[2], t.length > 3 ? t[3] : null));
                }
                break;
            default:
        }
    }

    public String getName() {
        return name;
    }

    public Map<String, DynamicProperty> getFields() {
        return fields;
    }

    /** The table that holds the records, or null; its key column is fid. */
    public String getTable() {
        return table;
    }

    /** The table's column of each field that it holds. */
    public Map<String, String> getColumns() {
        return columns;
    }

    public Map<String, MainEntityType> getEntries() {
        return entries;
    }

    /** A field of this type; a name it doesn't declare keeps any value as it is. */
    public DynamicProperty getProperty(String key) {
        DynamicProperty p = fields.get(key);
        return p != null ? p : new DynamicProperty(key, "", null);
    }

    /** The entry that holds the field, or null for a header field. */
    public String getEntryOf(String key) {
        for (MainEntityType entry : entries.values()) {
            if (entry.fields.containsKey(key)) {
                return entry.name;
            }
        }
        return null;
    }

    /** A header or entry field, or null. */
    public DynamicProperty findField(String key) {
        String entry = getEntryOf(key);
        return entry != null ? entries.get(entry).fields.get(key) : fields.get(key);
    }

    public String getControlType(String key) {
        DynamicProperty p = findField(key);
        return p != null ? p.getType() : controls.getOrDefault(key, "");
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public List<String> getListPlugins() {
        return listPlugins;
    }
}
