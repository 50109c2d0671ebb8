// Host stand-in: a form's data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    /** An entry field reads the entry's current row. */
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String key);

    void batchCreateNewEntryRow(String key, int count);

    DynamicObject getDataEntity();

    boolean getDataChanged();

    void setDataChanged(boolean changed);
}
