// Host stand-in: the data model of a form view over its data entity; a changed value fires propertyChanged.
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.mvc.base.BaseView;

public class FormDataModel implements IDataModel {
    private final BaseView view;
    private final DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean changed;

    public FormDataModel(BaseView view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    private String entryOf(String key) {
        return data.getDataEntityType().getEntryOf(key);
    }

    public void setCurrentRow(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        int row = currentRows.getOrDefault(entry, 0);
        return row < getEntryEntity(entry).size() ? getValue(key, row) : null;
    }

    @Override
    public Object getValue(String key, int row) {
        return getEntryEntity(entryOf(key)).get(row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        if (entry == null) {
            set(data, key, value, 0);
        } else {
            setValue(key, value, currentRows.getOrDefault(entry, 0));
        }
    }

    @Override
    public void setValue(String key, Object value, int row) {
        set(getEntryEntity(entryOf(key)).get(row), key, value, row);
    }

    private void set(DynamicObject target, String key, Object value, int row) {
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (!Objects.equals(old, now)) {
            changed = true;
            ChangeData change = new ChangeData(row, old, now);
            view.fire(p -> p.propertyChanged(new PropertyChangedArgs(target.getDataEntityType().getProperty(key), new ChangeData[]{change})));
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String key) {
        return (DynamicObjectCollection) data.get(key);
    }

    /** The new rows start at their fields' defaults; the last becomes the current row. */
    @Override
    public void batchCreateNewEntryRow(String key, int count) {
        DynamicObjectCollection rows = getEntryEntity(key);
        for (int i = 0; i < count; i++) {
            rows.addNew();
        }
        changed = true;
        setCurrentRow(key, rows.size() - 1);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }
}
