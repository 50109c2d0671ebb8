// Host stand-in: the list view of a bill form, showing its records.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListView extends BaseView implements IListView {
    /** How often the list was refreshed. */
    public int refreshed;

    @Override
    protected String getEntityName() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    @Override
    protected List<String> getPluginClasses() {
        return type.getListPlugins();
    }

    @Override
    protected Control createControl(String key) {
        if (!"billlistap".equals(key)) {
            return super.createControl(key);
        }
        BillList list = new BillList();
        list.setKey(key);
        return list;
    }

    @Override
    public void refresh() {
        // Only counts the call; unlike the platform's list view, nothing is reloaded.
        refreshed++;
    }

    /** The records the list shows, through its filter. */
    public List<DynamicObject> rows() {
        QFilter filter = ((ListShowParameter) parameter).getListFilterParameter().getFilter();
        return List.of(BusinessDataServiceHelper.load(getEntityName(), "", filter == null ? null : new QFilter[]{filter}));
    }

    /** The user selects list rows by pk. */
    public void selectRows(Object... pks) {
        ListSelectedRowCollection rows = getSelectedRows();
        rows.clear();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
    }

    @Override
    protected ListSelectedRowCollection getSelectedRows() {
        return this.<BillList>getControl("billlistap").getSelectedRows();
    }
}
