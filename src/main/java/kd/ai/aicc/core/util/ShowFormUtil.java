/*
 * Opens an entity's bill list as a new main-page tab, attached to the given application id.
 */
package kd.ai.aicc.core.util;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

public class ShowFormUtil {

    /**
     * 在指定应用中以新页签打开单据列表
     */
    public static void showBillListInMoreApp(String entity, String appId, IFormView view) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        parameter.setAppId(appId);
        // Opens the list in a new tab of the main page rather than as a modal.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
