/*
 * Backs the model-service list page: it shows or hides toolbar items by deployment type and sends
 * toolbar clicks to syncing, setting a center model, creating a service or opening the
 * embedding-config list. New services open the aicc_service bill directly in one case, or first
 * through a modal template dialog whose return data closedCallBack reads to fill the new bill. The
 * setCenterModel path checks the selected service and its instances against the aidb database
 * before handing its number to a GAI business service. Audit and unaudit results are written back
 * as the enable flag on the affected services.
 */
package kd.ai.aicc.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.aicc.core.DeployMethod;
import kd.ai.aicc.core.Utils;
import kd.ai.aicc.core.dao.ServiceDao;
import kd.ai.aicc.core.domain.Config;
import kd.ai.aicc.core.util.ShowFormUtil;
import kd.ai.aicc.plugin.common.AiccServiceDataHelper;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.New;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 模型服务列表插件
 */
public class AiccServiceListPlugin extends AbstractListPlugin {

    /**
     * Entity whose bill list the baritemap1 toolbar item opens inside the current app.
     */
    private String embeddingConfigEntity = "aicc_embedding_config";
    private Log logger = LogFactory.getLog(AiccServiceListPlugin.class);
    private boolean isOverseas = false;

    /**
     * Class name handed to TypesContainer by listOverSeasServiceSet so the license helper is found
     * by reflection rather than a compile-time reference.
     */
    private static final String overSeasLicenseHelper = "kd.bos.servicehelper.license.LicenseServiceHelper";
    @Override
    public void beforeBindData(EventObject e) {
        // Called before the deployment type is read, on every data bind of the list.
        ServiceDao.overSeasServiceSet();
        DeployMethod deployMethod = Utils.checkLicenseType();
        // The two checks are independent; any other deployment type leaves the toolbar as
        // designed.
        if ((DeployMethod.PRIVATE_CLOUND == deployMethod) || (DeployMethod.PUBLIC_CLOUND_SERVER == deployMethod)) {
            //私有云和sass服务端不显示同步功能
            this.getView().setVisible(Boolean.FALSE, "syncservice");
        }
        if (DeployMethod.PUBLIC_CLOUND_CLIENT == deployMethod) {
            //aicc sass客户端隐藏新增、删除、提交、审核、禁用按钮，并禁用新增、修改、删除
            this.getView().setVisible(Boolean.FALSE, "tblnew");
            this.getView().setVisible(Boolean.FALSE, "tbldel");
            this.getView().setVisible(Boolean.FALSE, "tblsubmit");
            this.getView().setVisible(Boolean.FALSE, "tblaudit");
            this.getView().setVisible(Boolean.FALSE, "tbldisable");
            this.getView().setEnable(Boolean.FALSE, "btnnew");
            this.getView().setEnable(Boolean.FALSE, "btnedit");
            this.getView().setEnable(Boolean.FALSE, "btndel");
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Keys not listed below fall through without action, leaving only the default handling
        // from super.itemClick.
        String itemKey = evt.getItemKey();

        switch (itemKey) {
            case "syncservice":
                syncService();
                break;
            case "setcentermodel":
                setCenterModel();
                break;
            case "tblnew":
                newData();
                break;
            case "baritemap1":
                // The current app id is passed so the embedding-config list opens within the same
                // app.
                String homeFormId = this.getView().getFormShowParameter().getAppId();
                ShowFormUtil.showBillListInMoreApp(embeddingConfigEntity, homeFormId, this.getView());
                break;
        }
    }

    private void newData() {
        // When this is false, the service is created via the template dialog, whose result comes
        // back in closedCallBack under the action id setData; when true, a blank aicc_service bill
        // opens in a new main tab.
        boolean isAiccOverSeas = ServiceDao.isIsOverseas();
        if (!isAiccOverSeas) {
            FormShowParameter param = new FormShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId("aicc_template_alert");
            param.setCloseCallBack(new CloseCallBack(this, "setData"));
            this.getView().showForm(param);
        } else {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("aicc_service");
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }
    }

    public void listOverSeasServiceSet() {
        try {
            // Finds or creates the license helper singleton by class name; if it is absent,
            // nothing is logged at info level.
            Object overSeasService = TypesContainer
                    .getOrRegisterSingletonInstance(overSeasLicenseHelper);
            if (overSeasService != null) {
                Method isOverSeasProductMethod = overSeasService.getClass().getMethod("isOverSeaProduct");
                Object resultObject = isOverSeasProductMethod.invoke(overSeasService);
                // A null result from isOverSeaProduct is treated as false; the value is only
                // written to the log.
                boolean isOverSeas = resultObject != null ? (Boolean)resultObject:false;
                logger.info("模型服务列表判断是否是海外产品，isOverSeaProduct：{}",isOverSeas);
            }
        }catch (Exception error){
            // Any lookup or reflection failure is logged at debug level and not rethrown.
            logger.debug("模型服务列表判断是否海外产品异常 ",error);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("setData".equals(actionId)){
            // Return data is turned into text and parsed as JSON; a missing or empty object means
            // the dialog closed without a choice, so no bill opens.
            JSONObject jsonObject = JSON.parseObject(String.valueOf(closedCallBackEvent.getReturnData()));
            if (jsonObject ==null || jsonObject.isEmpty()){
                return;
            }
            BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.setFormId("aicc_service");
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            formShowParameter.setCustomParam("templateNo",jsonObject.getString("templateNo"));

            // For type mapi the service must be active, otherwise an error shows and nothing
            // opens; e.g. {"type":"mapi","active":false} stops here, while active true passes the
            // whole JSON and the type on to the bill.
            if ("mapi".equals(jsonObject.getString("type"))){
                if (!jsonObject.getBooleanValue("active")){
                    this.getView().showErrorNotification( ResManager.loadKDString("请先开通模型服务。",
                            "AiccServiceListPlugin_10", "ai-aicc-plugin", new Object[0]));
                    return;
                }
                formShowParameter.setCustomParam("data",jsonObject.toJSONString());
                formShowParameter.setCustomParam("type","mapi");
            }

            // For type viewMapi the bill is given the primary key from pk; any other type opens a
            // new bill carrying only templateNo.
            if ("viewMapi".equals(jsonObject.getString("type"))){
                formShowParameter.setPkId(jsonObject.getLong("pk"));
            }

            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Every New operation on this list is cancelled; creation is handled by newData through
        // itemClick.
        if (source instanceof New) {
            args.setCancel(true);
        }
    }



    /**
     * 将选中的模型服务设置为中心模型服务
     */
    private void setCenterModel(){
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // Zero or several selected rows end the method silently with no message.
        if (primaryKeyValues.length != 1) {
            return;
        }
        // The cast needs the primary key to be a boxed Long.
        long fid = (long) primaryKeyValues[0];
        //查询模型服务信息，用于判断当前配置数据是否可用
        String getAiccServiceInfoSql = "select fnumber, fenable, fstatus, fname, fmodeltype from t_aicc_service where fid=? ";
        String[] aiccServiceInfos = DB.query(DBRoute.of("aidb"), getAiccServiceInfoSql, new Object[]{fid}, rs ->{
            // If no row matches, all five entries stay null, and checkAiccService then rejects the
            // service because entry 4 is not LLM.
            String[] serviceInfos = new String[5];
            if (rs.next()){
                serviceInfos[0] = rs.getString(1);
                serviceInfos[1] = rs.getString(2);
                serviceInfos[2] = rs.getString(3);
                serviceInfos[3] = rs.getString(4);
                serviceInfos[4] = rs.getString(5);
            }
            return serviceInfos;
        });

        // e.g. model type LLM, enable 1 and two approved, enabled instances pass all checks, so
        // the service number in entry 0 is synced.
        if (checkAiccService(aiccServiceInfos,fid)) return;

        DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService",
                "syncCenterService", new Object[]{aiccServiceInfos[0]});
        this.getView().showSuccessNotification(ResManager.loadKDString("设置成功。",
                "AiccServiceListPlugin_8", "ai-aicc-plugin", new Object[0]));
    }

    /**
     * 同步服务
     */
    private void syncService() {

        DeployMethod deployMethod = Utils.checkLicenseType();
        // The deployment type is checked again here even though beforeBindData hides the button
        // for these two types.
        if (DeployMethod.PRIVATE_CLOUND == deployMethod){
            //私有云不显示同步功能，防止用户通过快捷导航的方式进入列表页面
            this.getView().showMessage(ResManager.loadKDString("私有云租户无需同步模型服务", "AiccServiceListPlugin_0", "ai-aicc-plugin", new Object[0]));
            return;
        }

        if (DeployMethod.PUBLIC_CLOUND_SERVER == deployMethod) {
            //sass服务端不显示同步功能，防止用户通过快捷导航的方式进入列表页面
            this.getView().showMessage(ResManager.loadKDString("sass服务端无需同步模型服务", "AiccServiceListPlugin_1", "ai-aicc-plugin", new Object[0]));
            return;
        }


        Config config = new Config();
        // Only audited configuration rows (status C) are read, and the first one supplies the
        // remote URL and keys.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("aicc_config",
                "publiccloudserverurl,secretkey,usersecretkey",
                new QFilter[]{new QFilter("status","=","C")});
        //设置远程环境密钥
        if(dynamicObjects.size() == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先到首页进行初始化信息。", "AiccServiceListPlugin_2", "ai-aicc-plugin", new Object[0]));
            return;
        }
        config.setPublicCloudServerUrl(dynamicObjects.get(0).getString("publiccloudserverurl"));
        config.setSecretKey(dynamicObjects.get(0).getString("secretkey"));
        config.setProxyUserSecretKey(dynamicObjects.get(0).getString("usersecretkey"));

        String url = "/kapi/v2/aicc/getAllService";
        Map<String, String> body = new HashMap<>();
        // The request body is an empty JSON object.
        String requestBodyStr = JSON.toJSONString(body);

        Map<String, Object> result = Utils.api2PostRequest(config, url, requestBodyStr);
        // Success is recognized only when errorCode equals the string "0"; the response is then
        // saved locally and the list refreshed so the new rows appear.
        if ("0".equals(result.get("errorCode"))) {
            AiccServiceDataHelper.SaveAiccService(result);
            this.getView().showSuccessNotification(ResManager.loadKDString("同步数据成功", "AiccServiceListPlugin_3", "ai-aicc-plugin", new Object[0]));
            ((IListView) this.getView()).refresh();
        } else {
            // The remote message is put into the failure text; nothing is saved in this case.
            this.getView().showErrorNotification(ResManager.loadKDString("同步数据失败，失败原因:%s", "AiccServiceListPlugin_4", "ai-aicc-plugin", new Object[]{result.get("message")}));
        }
    }


    /**
     * 检查模型配置是否可用
     * @param aiccServiceInfos 模型服务信息
     * @param fid 模型服务id
     * @return 不可用时返回true
     */
    private boolean checkAiccService(String[] aiccServiceInfos, long fid) {
        // Checks run in order (model type, enable flag, instance count) and the first failure
        // shows its message and returns true.
        if (!StringUtils.equals(aiccServiceInfos[4], "LLM")) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择模型类型为“LLM”的模型服务。",
                    "AiccServiceListPlugin_9", "ai-aicc-plugin", new Object[0]));
            return true;
        }
        //不可用的模型服务不能设置为默认中心模型服务。
        if (!StringUtils.equals(aiccServiceInfos[1], "1")) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择”可用“的模型服务。",
                    "AiccServiceListPlugin_6", "ai-aicc-plugin", new Object[0]));
            return true;
        }

        //查询是否存在可用的模型服务实例，如果没有则不能设置
        String getServiceInstanceCountSql = "select count(1) from t_aicc_instance where fserviceid =? and " +
                "fstatus = 'C' and fenable='1'";

        // A count query always yields one row, so rs.next() is not checked before reading the
        // count.
        int instanceCount = DB.query(DBRoute.of("aidb"), getServiceInstanceCountSql,
                new Object[]{fid}, rs -> {
                    rs.next();
                    return rs.getInt(1);
                });
        // At least one instance with status C and enable 1 is required for the selected service
        // id.
        if (instanceCount < 1) {
            this.getView().showMessage(ResManager.loadKDString("该模型服务未配置服务实例或服务实例不可用，请前往【Agent平台】-【配置中心】-【模型服务】中进行检查。",
                    "AiccServiceListPlugin_7", "ai-aicc-plugin", new Object[0]));
            return true;
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The cast assumes every operation source here is a FormOperate.
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        //如果是审核或者反审核更新enable字段
        if (formOperate.getOperateKey().equals("audit") || formOperate.getOperateKey().equals("unaudit")){
            // Only primary keys that succeeded are reloaded, so failed rows keep their enable
            // value.
            List<Object> successPkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("aicc_service");
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(successPkIds.toArray(), mainEntityType);
            // Audit sets enable to 1 and unaudit sets it to 0; other operations change nothing.
            if (formOperate.getOperateKey().equals("audit")){
                for (int i = 0; i < dynamicObjects.length; i++) {
                    dynamicObjects[i].set("enable",1);
                }
            }else {
                for (int i = 0; i < dynamicObjects.length; i++) {
                    dynamicObjects[i].set("enable",0);
                }
            }
            // The changed enable values are persisted in one save call for all loaded services.
            SaveServiceHelper.save(dynamicObjects);
        }
    }
}
