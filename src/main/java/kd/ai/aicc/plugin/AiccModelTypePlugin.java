/*
 * Lets the user choose a model type with two buttons. Either choice opens the
 * aicc_model_create_alert dialog modally and passes the chosen type as the "modelType" custom
 * parameter. The btnmapi path first requires a positive license count. When that dialog closes
 * through the "setData" callback, its return data is passed on to this form's parent and this form
 * closes. This makes the chooser a relay between the parent and the dialog.
 */
package kd.ai.aicc.plugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 选择模型类型，并弹出对应的新建模型页面
 */
public class AiccModelTypePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // 在插件中注册按钮点击监听器
        Button btnMapi = this.getControl("btnmapi");
        Button btnCustom = this.getControl("btncustom");
        btnMapi.addClickListener(this);
        btnCustom.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button) source;
            // 判断被点击的按钮，执行相对应的操作
            String key = button.getKey();
            if ("btnmapi".equals(key)) {
                // A count of zero or below shows an error notification and opens nothing.
                int totalNumber = LicenseServiceHelper.getTotalNumber(606);
                if(totalNumber > 0){
                    // 有许可时才允许新建
                    showFormByKey("mapimodel");
                }else{
                	String msg = ResManager.loadKDString("请先购买xxx许可。", "AiccModelTypePlugin_0", "ai-aicc-plugin");
                    getView().showErrorNotification(msg);
                }
            }
            // 如果点击的是btncustom按钮，弹出新建页面
            if ("btncustom".equals(key)) {

                // The custom type opens the same dialog with no license check.
                showFormByKey("custommodel");
            }
        }
    }

    private void showFormByKey(String key) {
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        // 设置要显示的表单页面标识
        param.setFormId("aicc_model_create_alert");
        // 设置弹出页面关闭后的回调标识
        param.setCloseCallBack(new CloseCallBack(this, "setData"));
        // The key ("mapimodel" or "custommodel") is the only value that distinguishes the two
        // paths inside the opened dialog.
        param.setCustomParam("modelType", key);
        this.getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Whatever the dialog returned is forwarded unchanged before this chooser closes itself.
        if ("setData".equals(actionId)) {
            // 将数据回传给父页面
            getView().returnDataToParent(closedCallBackEvent.getReturnData());
            getView().close();
        }
    }
}
