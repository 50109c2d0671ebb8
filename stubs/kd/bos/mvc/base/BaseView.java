// Host stand-in: the form view, and the driver that plays the user's and the host's part.
package kd.bos.mvc.base;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.New;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BaseView implements IFormView {
    protected FormShowParameter parameter;
    protected MainEntityType type;
    private FormDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private int generation;
    private ConfirmCallBackListener confirmListener;

    public BaseView parent;
    public final List<BaseView> children = new ArrayList<>();
    /** What the user was told, each "kind:text", kind success, tip, error or message. */
    public final List<String> messages = new ArrayList<>();
    public final Map<String, Boolean> visible = new HashMap<>();
    public final Map<String, Boolean> enabled = new HashMap<>();
    public String confirmMessage;
    public Object returnData;
    public boolean closed;

    /** Opens a form as the host does: a list for a ListShowParameter, a record by pk, or new data. */
    public static BaseView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    private static BaseView open(FormShowParameter parameter, BaseView parent) {
        BaseView view = parameter instanceof ListShowParameter ? new ListView() : new BaseView();
        view.parent = parent;
        view.show(parameter);
        return view;
    }

    protected String getEntityName() {
        return parameter.getFormId();
    }

    protected List<String> getPluginClasses() {
        return type.getPlugins();
    }

    private void show(FormShowParameter parameter) {
        int gen = ++generation;
        this.parameter = parameter;
        type = EntityMetadataCache.getDataEntityType(getEntityName());
        controls.clear();
        plugins.clear();
        for (String className : getPluginClasses()) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        EventObject event = new EventObject(this);
        fire(p -> p.registerListener(event));
        if (!(this instanceof ListView)) {
            Object pk = parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getPkId() : null;
            if (pk != null) {
                model = new FormDataModel(this, BusinessDataServiceHelper.loadSingle(pk, getEntityName()));
            } else {
                model = new FormDataModel(this, new DynamicObject(type));
                fire(p -> p.afterCreateNewData(event));
            }
        }
        // A plug-in that reopened this view in place has already bound the new form.
        if (gen == generation) {
            fire(p -> p.beforeBindData(event));
        }
        if (gen == generation) {
            fire(p -> p.afterBindData(event));
        }
    }

    /** Runs an event on each plug-in; a KDBizException stops it and is shown as an error. */
    public boolean fire(Consumer<AbstractFormPlugin> event) {
        return run(() -> new ArrayList<>(plugins).forEach(event));
    }

    private boolean run(Runnable event) {
        try {
            event.run();
            return true;
        } catch (KDBizException e) {
            showErrorNotification(e.getMessage());
            return false;
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    protected Control createControl(String key) {
        Control control;
        switch (type.getControlType(key)) {
            case "text": control = new TextEdit(); break;
            case "combo": control = new ComboEdit(); break;
            case "basedata": control = new BasedataEdit(); break;
            case "button": control = new Button(); break;
            case "label": control = new Label(); break;
            case "image": control = new Image(); break;
            case "cardentry": control = new CardEntry(); break;
            case "billlist": control = new BillList(); break;
            default: control = type.findField(key) != null ? new FieldEdit() : new Control();
        }
        control.setKey(key);
        if (control instanceof FieldEdit) {
            ((FieldEdit) control).setProperty(type.findField(key));
        }
        return control;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    /** InCurrentForm reopens this view, keeping its parent and the caller's close callback; any other style opens a child. */
    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getOpenStyle().getShowType() == ShowType.InCurrentForm) {
            if (parameter.getCloseCallBack() == null) {
                parameter.setCloseCallBack(this.parameter.getCloseCallBack());
            }
            show(parameter);
        } else {
            children.add(open(parameter, this));
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        fire(p -> p.beforeClosed(new BeforeClosedEvent(this)));
        closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
            parent.run(() -> ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(event));
        }
    }

    @Override
    public void showErrorNotification(String message) {
        // Notifications are recorded in messages rather than shown, as the host shows them to the
        // user.
        messages.add("error:" + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("success:" + message);
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip:" + message);
    }

    @Override
    public void showMessage(String message) {
        messages.add("message:" + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener) {
        // Only records the confirm for answerConfirm to act on later; the host shows a box to the
        // user and calls back once the user answers it.
        confirmMessage = message;
        confirmListener = listener;
    }

    /** The user answers the open confirm. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirmListener;
        confirmMessage = null;
        confirmListener = null;
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        run(() -> ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(event));
    }

    /**
     * An empty body in this stub, while the host refreshes the shown form from the model, so
     * nothing here depends on these calls being made.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    /** The user clicks a control. */
    public void click(String key) {
        Control control = getControl(key);
        run(() -> control.getClickListeners().forEach(l -> l.click(new EventObject(control))));
    }

    /** The user clicks a toolbar item; "bar_<operation>" runs that operation. */
    public void clickItem(String key) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, key);
        if (!fire(p -> p.beforeItemClick(before)) || before.isCancel()) {
            return;
        }
        ItemClickEvent event = new ItemClickEvent(this, key);
        // The host ties toolbar items to operations in the form's metadata, not by a "bar_" prefix
        // in the item key.
        if (fire(p -> p.itemClick(event)) && key.startsWith("bar_")) {
            invokeOperation(key.substring(4));
        }
    }

    /** The user opens the F7 of a basedata field: the list of the referenced entity. */
    public ListView openF7(String key) {
        DynamicProperty property = type.findField(key);
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId(property.getRefEntity());
        list.getOpenStyle().setShowType(ShowType.Modal);
        BasedataEdit edit = getControl(key);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property, list);
        if (!run(() -> edit.getBeforeF7SelectListeners().forEach(l -> l.beforeF7Select(event)))) {
            return null;
        }
        ListView view = (ListView) open(list, this);
        children.add(view);
        return view;
    }

    /** The user selects entry rows; the first becomes the entry's current row. */
    public void selectEntryRows(String key, int... rows) {
        this.<EntryGrid>getControl(key).selectRows(rows);
        if (rows.length > 0) {
            model.setCurrentRow(key, rows[0]);
        }
    }

    /** The records an operation acts on: the current record of a form. */
    protected ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        Object pk = model.getDataEntity().getPkValue();
        if (pk != null && !Long.valueOf(0L).equals(pk)) {
            rows.add(new ListSelectedRow(pk));
        }
        return rows;
    }

    /** Runs an operation by key: the plug-ins' beforeDoOperation, the host's work, then afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String key) {
        FormOperate operate;
        switch (key) {
            case "save": operate = new Save(); break;
            case "delete": operate = new Delete(); break;
            case "new": operate = new New(); break;
            case "newentry": operate = new NewEntry(); break;
            case "deleteentry": operate = new DeleteEntry(); break;
            default: operate = new Donothing();
        }
        operate.setOperateKey(key);
        ListSelectedRowCollection selected = getSelectedRows();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        OperationResult result = new OperationResult();
        if (!fire(p -> p.beforeDoOperation(before)) || before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        String entity = getEntityName();
        // Save here writes the record as it stands, while the host's save first runs the
        // operation's validators.
        if (operate instanceof Save) {
            DynamicObject data = model.getDataEntity();
            SaveServiceHelper.save(new DynamicObject[]{data});
            result.getSuccessPkIds().add(data.getPkValue());
        } else if (operate instanceof Delete) {
            // A record that another entity refers to stays, unless the option ignores that entity.
            String ignored = "," + operate.getOption().getVariableValue("ignorerefentityids", "") + ",";
            BasedataEntityType entityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(entity);
            for (Object pk : selected.getPrimaryKeyValues()) {
                if (BaseDataRefrenceHelper.getAllRefs(entityType, pk).stream().anyMatch(r -> !ignored.contains("," + r.getRefEntity() + ","))) {
                    result.getValidateResult().getErrorPkIds().add(pk);
                } else {
                    BusinessDataServiceHelper.remove(entity, pk);
                    result.getSuccessPkIds().add(pk);
                }
            }
            result.setSuccess(result.getValidateResult().getErrorPkIds().isEmpty());
        } else if (operate instanceof NewEntry || operate instanceof DeleteEntry) {
            String entry = type.getEntries().keySet().iterator().next();
            if (operate instanceof NewEntry) {
                model.batchCreateNewEntryRow(entry, 1);
            } else {
                int[] rows = this.<EntryGrid>getControl(entry).getSelectRows();
                for (int i = rows.length - 1; i >= 0; i--) {
                    model.getEntryEntity(entry).remove(rows[i]);
                }
                this.<EntryGrid>getControl(entry).selectRows();
            }
        } else {
            result.getSuccessPkIds().addAll(List.of(selected.getPrimaryKeyValues()));
        }
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, result)));
        return result;
    }
}
