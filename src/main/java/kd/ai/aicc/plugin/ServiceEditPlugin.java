/*
 * Drives the edit form of a model service record: it decides which fields show for each model
 * type, fills a new record from a template or from a JSON payload passed in, checks and prepares
 * the record before saving, and runs connection tests against the selected instance rows. Field
 * visibility is recomputed in beforeBindData, propertyChanged and afterDoOperation, and
 * instanceAuthChange sets each row's credential fields from its authtype. A save passes through
 * beforeDoOperation first. That step validates the record, gives a new record its id, encrypts
 * credentials and multiplies customtoken by 1024. afterDoOperation then writes back a number held
 * in the app cache under the service id, saves again and divides customtoken back. Connection
 * tests build an Instance for each selected row and send it over HTTP or WebSocket, depending on
 * the URL scheme.
 */
package kd.ai.aicc.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;

import kd.ai.aicc.core.Authorization;
import kd.ai.aicc.core.AuthorizationType;
import kd.ai.aicc.core.CacheHelper;
import kd.ai.aicc.core.Constant;
import kd.ai.aicc.core.Executor;
import kd.ai.aicc.core.Utils;
import kd.ai.aicc.core.XfWebSocketTestRunner;
import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.core.domain.AiccResult;
import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Task;
import kd.ai.aicc.core.domain.embedding.EmbeddingRequestAdapter;
import kd.ai.aicc.core.domain.enuz.ModelAbilityEnum;
import kd.ai.aicc.core.domain.enuz.ModelType;
import kd.ai.aicc.core.domain.enuz.ServiceToNumberEnum;
import kd.ai.aicc.core.util.EngineCacheUtil;
import kd.ai.aicc.core.util.ShowFormUtil;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

/**
 * Registers itself as the F7 listener of the llmtype field, so beforeF7Select can limit the list
 * of API styles to those of the current model type.
 */
public class ServiceEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    private static final String AICC_LLM = "aicc_llm";
    /**
     * Key of the model type combo. Most handlers branch on its value, compared against ModelType
     * values such as LLM, EMBEDDING, RERANK, AUDIO, TTS and DOC_PARSE.
     */
    private static String modelTypeControl = "modeltype";
    private static String llmTypeControl = "llmtype";
    private static String embeddingControl = "embeddingconfig";
    private static String SERVICE_ENTITY = "aicc_service";

    /**
     * Key of the checkbox that switches every instance row to KD_DATA_PACKAGE authentication.
     * propertyChanged reacts only when the box is ticked.
     */
    private static String kdDataPackage = "kddatapackage";

    private static final String BTN_OPEN = "buttonap1";

    private static final String BTN_CLOSE = "buttonap3";

    private static final String CUSTOM_CONFIG = "labelap2";

    /**
     * Fallback domain for data package model URLs, used wherever the system property
     * aicc.auth.llmpackage.url is empty. It is read once, when the class is loaded.
     */
    private static final String defaultMaasUrl;

    static {
        //获取配置中默认的url地址
        defaultMaasUrl = loadDefaultMaasUrl();
    }

    /**
     * Reads maas.default.url from the aicc_application resource bundle. ResourceBundle throws
     * MissingResourceException if the bundle or the key is absent, and because this runs in the
     * static initializer, the class then fails to load.
     */
    private static String loadDefaultMaasUrl() {
        ResourceBundle bundle = ResourceBundle.getBundle("aicc_application");
        return bundle.getString("maas.default.url");
    }

    private Log logger = LogFactory.getLog(ServiceEditPlugin.class);

    private static final String KEY_ENTRY = "entryentity";

    /**
     * Name of the local cache, with a 60-second timeout, that holds the count of connection tests
     * for each service. See the connecttest branch of beforeDoOperation.
     */
    private static final String CONNECT_CACHE_KEY = "aicc_service_connect_count";

    /**
     * Same key as BTN_OPEN. The button opens the embedding config list, and the visibility
     * handlers hide it for every type except EMBEDDING.
     */
    private String embeddingEditKey = "buttonap1";
    private String embeddingConfigEntity = "aicc_embedding_config";

    /**
     * Wires the embedding button click and the llmtype F7 filter. The null check covers forms
     * whose layout has no llmtype control.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners(embeddingEditKey);

        BasedataEdit fieldEdit = getView().getControl(llmTypeControl);
        if (fieldEdit != null) {
            fieldEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // Opens the embedding config list under the app id of the current form, so the list
        // belongs to the same app as this service.
        if (control.getKey().equals(embeddingEditKey)) {
            //查询正确的embedding配置主页id
            String homeFormId = getView().getFormShowParameter().getAppId();
            ShowFormUtil.showBillListInMoreApp(embeddingConfigEntity, homeFormId, this.getView());
        }
    }

    /**
     * 在点击保存按钮时，如果实例已经开启，需要请提醒用户测试通过
     * @param evt
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Only the bar_save toolbar item is checked. Other items pass through untouched.
        String key = evt.getItemKey();
        if (key.equals("bar_save")) {
            boolean dataChanged = this.getView().getModel().getDataChanged();
            DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("entryentity");
            boolean existOpenInstance = false;
            String modelType = (String) this.getModel().getValue(modelTypeControl);
            // The open-instance check applies only to embedding services that have at least one
            // instance row. For other types existOpenInstance stays false and the save goes ahead.
            if (dynamicObjects.size() > 0 &&  modelType.equals(ModelType.EMBEDDING.getValue())) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    boolean isOpen = (boolean) dynamicObject.get("instanceenable");
                    if (isOpen) {
                        existOpenInstance = true;
                        break;
                    }
                }
            }
            // The prompt appears only when there are unsaved edits and an enabled row. Cancelling
            // the click stops this save, and confirmCallBack starts the save again under the
            // new_callBack id.
            if (dataChanged && existOpenInstance) {
                evt.setCancel(true);
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("new_callBack", this);
                String msg = ResManager.loadKDString("存在开启的实例，建议测试通过后再开启", "ServiceEditPlugin_15178791", "ai-aicc-plugin");
                getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener);
            }
        }

    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles two callback ids. new_callBack comes from beforeItemClick and authtype_callback
        // from the kddatapackage branch of propertyChanged. Each one acts only when the dialog
        // returns Yes.
        super.confirmCallBack(messageBoxClosedEvent);
        if ("new_callBack".equals(messageBoxClosedEvent.getCallBackId()) &&
                messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // invokeOperation runs the save operation itself, not the toolbar click, so the
            // open-instance prompt in beforeItemClick does not appear a second time.
            getView().invokeOperation("save");
        } else if ("authtype_callback".equals(messageBoxClosedEvent.getCallBackId()) &&
                messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            kdDataPackageChange();
        }

    }

    /**
     * Overwrites every instance row so that it uses data package authentication, with a model URL
     * built from the configured domain and the model type. For example, with domain D an EMBEDDING
     * service gets D/proxy/v1/embeddings. It then hides the four credential fields on each row.
     */
    private void kdDataPackageChange() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY);
        CardEntry cardEntry = getView().getControl(KEY_ENTRY);
        String modelType = (String) this.getModel().getValue(modelTypeControl);
        ModelType modelTypeEnum = ModelType.getModel(modelType);
        // The system property takes precedence, and the bundled default is used only when the
        // property is missing or empty.
        String modelDomain = System.getProperty("aicc.auth.llmpackage.url");
        String modelUrl = "";
        if (StringUtils.isEmpty(modelDomain)) {
            logger.info(ResManager.loadKDString("MC没有配置流量包认证URL，赋值默认url", "ServiceEditPlugin_0", "ai-aicc-plugin"));
            modelDomain = defaultMaasUrl;

        }
        // Only LLM, EMBEDDING and RERANK get a URL. For other types modelUrl stays empty, so the
        // check inside the row loop leaves each row's existing URL as it is.
        if (modelTypeEnum != null) {
            switch (modelTypeEnum) {
                case LLM:
                    modelUrl = String.format("%s/proxy/v1/chat/completions", modelDomain);
                    break;
                case EMBEDDING:
                    modelUrl = String.format("%s/proxy/v1/embeddings", modelDomain);
                    break;
                case RERANK:
                    modelUrl = String.format("%s/proxy/v1/knowledge/service/rerank", modelDomain);
                    break;
            }
        }
        int size = rows.size();
        for (int i = 0; i < size; i++) {
            DynamicObject object = rows.get(i);
            // The enum constant itself is stored. The loop after updateView reads the value back
            // as a string and compares it with the constant's name.
            object.set("authtype", AuthorizationType.KD_DATA_PACKAGE);
            if(StringUtils.isNotEmpty(modelUrl)) {
               object.set("modelurl", modelUrl);
            }
        }
        // The entry is refreshed first so the new authtype and URL show. Credential visibility is
        // then set row by row against the refreshed card entry.
        getView().updateView(KEY_ENTRY);
        for (int i = 0; i < size; i++) {
            DynamicObject object = rows.get(i);
            String authType = object.getString("authtype");
            if (authType.equals(AuthorizationType.KD_DATA_PACKAGE.name())) {
                cardEntry.setChildVisible(false, i, "clientid", "secretkey", "usersecretkey", "apikey");
            }
        }
    }


    /**
     * Runs after data is bound. When the event comes from the view, it rebuilds the model type
     * combo around the current value and locks referenced embedding services. Template or payload
     * filling always runs last.
     */
    public void afterBindData(EventObject e) {
        ComboEdit modelTypeCombo = getView().getControl(modelTypeControl);
        //新增的时候，设置模型类型下拉包含特殊类型
        if (e.getSource() instanceof BaseView) {
            String modelType = (String) this.getModel().getValue("modeltype");
            if (modelTypeCombo != null) {
                // The combo is rebuilt from the current value so that a DOC_PARSE record still
                // shows its type, which the combo otherwise leaves out.
                modelTypeCombo.setComboItems(createModelTypeComboItem(modelType));
            }
            if (modelType != null && modelType.equals("EMBEDDING")) {
                lockEmbeddingService();
            }
        }
        // Runs on every bind, but only does anything when the form was opened with a mapi payload
        // or a templateNo parameter.
        createModelData();

    }

    /**
     * Picks the source for pre-filling from the form's custom parameters. Type mapi reads a JSON
     * string from data. Otherwise a non-empty templateNo loads a stored template.
     */
    private void createModelData() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String type = (String) formShowParameter.getCustomParam("type");
        if ("mapi".equals(type)) {
            String data = (String) formShowParameter.getCustomParam("data");
            buildDynamicObject(data);
        } else {
            Object templateNoObj = formShowParameter.getCustomParam("templateNo");
            if (templateNoObj != null && StringUtils.isNotEmpty(templateNoObj.toString())) {
                DynamicObject templateObj = getTemplateObj(templateNoObj.toString());
                // An empty apikey tells setModelNumber to derive the number from the model name
                // rather than from the template's billno.
                updateModelData(templateObj, "");
            }
        }

    }



    /**
     * Builds an unsaved aicc_service_template object from the mapi JSON (templateNo,
     * modelTypeNumber, contextLength, modelName, llmType, modelId, modelAbility), so that
     * updateModelData can treat it like a loaded template. Empty data does nothing.
     */
    private void buildDynamicObject(String data) {
        if (StringUtils.isNotEmpty(data)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("aicc_service_template");
            DynamicObject dynamicObject = new DynamicObject(dataEntityType);
            JSONObject jsonObject = JSON.parseObject(data);
            String modelType = jsonObject.getString("modelTypeNumber");
            dynamicObject.set("billno", jsonObject.getString("templateNo"));
            dynamicObject.set("modeltype", modelType);
            dynamicObject.set("supplier", "");
            dynamicObject.set("context", jsonObject.getString("contextLength"));
            dynamicObject.set("modelname", jsonObject.getString("modelName"));
            // Looks the API style up by number. If there is no match the result is null, and
            // updateModelData then leaves llmtype unset.
            DynamicObject llm = getLLM(jsonObject.getString("llmType"));
            dynamicObject.set("basellm", llm);
            dynamicObject.set("model", jsonObject.getString("modelId"));
            dynamicObject.set("abilitytag", jsonObject.getString("modelAbility"));
            //mapi相关参数
            DynamicObject apiTenantInfo = getApiTenantInfo();
            dynamicObject.set("clientid", "mapi");
            // proxypath holds a JSON object keyed by model type. The row URL is the tenant
            // proxyurl, with one trailing slash removed, followed by the path for this type. For
            // example, proxyurl P/ with proxypath {"LLM":"/chat"} gives P/chat for an LLM service.
            JSONObject parseObject = JSON.parseObject(apiTenantInfo.getString("proxypath"));
            String proxyUrl = addEndString(apiTenantInfo.getString("proxyurl"));
            dynamicObject.set("url", proxyUrl + parseObject.getString(modelType));

            dynamicObject.set("authtype", "OAUTHTOKEN");
            // The tenant apikey goes in as apikey. updateModelData writes it into the first row's
            // secretkey, and because it is non-empty, setModelNumber uses templateNo as the
            // service number.
            updateModelData(dynamicObject, apiTenantInfo.getString("apikey"));
        }
    }

    /**
     * Removes at most one trailing slash: a/b/ becomes a/b, and a/b// becomes a/b/. Null, blank or
     * slash-free input comes back unchanged.
     */
    protected String addEndString(String proxyurl) {
        if(StringUtils.isNotBlank(proxyurl) && proxyurl.endsWith("/")){
            return proxyurl.substring(0, proxyurl.length() - 1);
        }
        return proxyurl;
    }

    /**
     * Loads the single tenant record whose enable flag is 1. buildDynamicObject dereferences the
     * result directly.
     */
    private DynamicObject getApiTenantInfo() {
        // 通过过滤条件筛选出一个符合条件的记录
        return BusinessDataServiceHelper.loadSingle( "aicc_mapi_tenant",
                new QFilter[]{new QFilter("enable", "=", "1")});
    }

    /**
     * Resolves an API style record of aicc_llm by its number.
     */
    private DynamicObject getLLM(String llmType) {
        return  BusinessDataServiceHelper.loadSingle(AICC_LLM,
                new QFilter[]{new QFilter("number", "=", llmType)});
    }

    /**
     * Only for the aicc_service form and a record with a model type. It sets type-specific
     * visibility, shows customtoken in thousands again, copies enable into tablestatus, numbers
     * the rows, sets each row's credential fields and fills any missing data package URL. Finally
     * it clears the changed flag.
     */
    public void beforeBindData(EventObject e) {
        String formId = this.getView().getFormShowParameter().getFormId();
        if (formId.equals(SERVICE_ENTITY)) {
            Object type = this.getModel().getValue("modeltype");
            // A record with no model type yet, such as a blank new bill, skips all of this,
            // including row numbering.
            if (type != null && StringUtils.isNotEmpty(type.toString())) {
                ModelType modelType = ModelType.getModel(type.toString());
                if (modelType != null) {
                    switch (modelType) {
                        case LLM:
                            this.getView().setVisible(false, "chunktoken", "embeddingconfig", "buttonap1");
                            break;
                        case EMBEDDING:
                            this.getView().setVisible(false, "limitconfig");
                            this.getView().setVisible(false, "contexttoken");
                            this.getView().setVisible(false, "customtoken");
                            this.getView().setVisible(false, "labelap");
                            break;
                        case RERANK:
                            this.getView().setVisible(false, "limitconfig", "chunktoken", "contexttoken", "embeddingconfig", "buttonap1");
                            break;
                        case AUDIO:
                        case TTS:
                            doAudioChange();
                            break;
                        case DOC_PARSE:
                            this.getView().setVisible(false, "flexpanelap2", "limitconfig", "chunktoken", "customtoken", "contexttoken", "embeddingconfig", "buttonap1");
                            break;
                        // Any other ModelType constant that has no case above ends up here.
                        default:
                            this.getView().setVisible(false, "customtoken", "labelap");
                            break;
                    }
                }
                //context=-1配置相关字段回显
                Object contextValue = this.getModel().getValue("contexttoken");
                if (contextValue != null && contextValue.equals("-1")) {
                    // The stored value is 1024 times the figure the user typed, so 32768 shows as
                    // 32. Integer division drops any remainder, so 1500 would show as 1.
                    int customtoken = (int) this.getModel().getValue("customtoken");
                    //处理保存时，修改*1024
                    this.getModel().setValue("customtoken", customtoken / 1024);
                    this.getView().setVisible(true, "customtoken");
                    this.getView().setVisible(true, "labelap");
                } else {
                    this.getView().setVisible(false, "customtoken");
                    this.getView().setVisible(false, "labelap");
                }
                // 获取当前主表状态status

                String status = (String) getModel().getValue("enable");
                getModel().setValue("tablestatus", status);
                DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY);
                CardEntry cardEntry = getView().getControl(KEY_ENTRY);
                int size = rows.size();
                for (int i = 0; i < size; i++) {
                    DynamicObject object = rows.get(i);
                    // Row numbers are renumbered on every bind, 1-based, in collection order.
                    object.set("num", i + 1);
                    String authType = object.getString("authtype");
                    if(StringUtils.isEmpty(authType)) {
                        cardEntry.setChildVisible(false, i, "clientid", "secretkey", "usersecretkey", "apikey");
                    } else if (authType.equals(AuthorizationType.KD_DATA_PACKAGE.name())) {
                        cardEntry.setChildVisible(false, i, "clientid", "secretkey", "usersecretkey", "apikey");
                        String cardModelUrl = object.getString("modelurl");
                        if(StringUtils.isEmpty(cardModelUrl)) {
                            String modelDomain = System.getProperty("aicc.auth.llmpackage.url");

                            if(StringUtils.isEmpty(modelDomain)){
                                modelDomain = defaultMaasUrl;
                            }
                            switch (modelType) {
                                case LLM:
                                    cardModelUrl = String.format("%s/proxy/v1/chat/completions", modelDomain);
                                    break;
                                case EMBEDDING:
                                    cardModelUrl = String.format("%s/proxy/v1/embeddings", modelDomain);
                                    break;
                                case RERANK:
                                    cardModelUrl = String.format("%s/proxy/v1/knowledge/service/rerank", modelDomain);
                                    break;
                            }
                            object.set("modelurl", cardModelUrl);
                        }

                    } else if (authType.equals(AuthorizationType.NONE.name())){
                        cardEntry.setChildVisible(false, i, "clientid", "secretkey", "usersecretkey", "apikey");
                    } else if (authType.equals(AuthorizationType.OAUTHTOKEN.name())){
                        // OAUTHTOKEN rows show only apikey. Every other non-empty type, handled in
                        // the else branch, shows clientid, secretkey and usersecretkey instead.
                        cardEntry.setChildVisible(true, i, "apikey");
                        cardEntry.setChildVisible(false, i, "clientid", "secretkey", "usersecretkey");
                    } else {
                        cardEntry.setChildVisible(false, i, "apikey");
                        cardEntry.setChildVisible(true, i, "clientid", "secretkey", "usersecretkey");
                    }
                }
                // The values set during binding are not user edits. Clearing the flag keeps
                // beforeItemClick from treating a freshly opened record as changed.
                getModel().setDataChanged(false);
            }
        }
    }
    //embedding模型服务，已引用，则不允许修改编码等字段
    public void lockEmbeddingService() {
        // A new, unsaved object is created only to get the entity type that the reference lookup
        // needs.
        DynamicObject serviceObject = BusinessDataServiceHelper.newDynamicObject(SERVICE_ENTITY);
        BasedataEntityType entityType = (BasedataEntityType) serviceObject.getDataEntityType();
        //获取主键
        long id = (long) this.getModel().getValue("id");
        // An id of 0 is an unsaved record, which cannot have references yet, so nothing is locked.
        if (id != 0L) {
            List<BaseDataRefenceKey> refList = BaseDataRefrenceHelper.getAllRefs(entityType, id);
            for (BaseDataRefenceKey referenceKey : refList) {
                // References from the instance and task tables are ignored here, just as delete
                // ignores them. The first reference from any other table disables number,
                // modeltype and embeddingconfig.
                if (!referenceKey.getRefTable().equals("t_aicc_instance") && !referenceKey.getRefTable().equals("t_aicc_task")) {
                    getView().setEnable(Boolean.FALSE, new String[]{"number", "modeltype", "embeddingconfig"});
                    break;
                }
            }
        }
    }




    /**
     * Copies template fields onto the form model and adds fixed defaults: version 1.0, enabled,
     * status A and streaming on. Only non-empty template values overwrite fields. If the entry has
     * no rows, it creates one instance row using the template's URL and auth settings.
     */
    private void updateModelData(DynamicObject templateObj, String apikey) {
        String modeltype = templateObj.getString("modeltype");
        String supplier = templateObj.getString("supplier");
        String context = templateObj.getString("context");
        int customcontext = templateObj.getInt( "customcontext");
        String abilitytag = templateObj.getString("abilitytag");
        String modelname = templateObj.getString("modelname");
        DynamicObject basellm = templateObj.getDynamicObject("basellm");
        String model = templateObj.getString("model");
        String clientid = templateObj.getString("clientid");
        String url = templateObj.getString("url");
        String authurl = templateObj.getString("authurl");
        long embmaxlen = templateObj.getLong("embmaxlen");
        String authtype = templateObj.getString("authtype");
        String embeddingConfig = templateObj.getString("embeddingconfig_id");


        IDataModel dataModel = this.getModel();
        dataModel.setValue("name", modelname);
        // Called before the other fields are set, and passed the same apikey, which decides
        // between a name-derived number and the template's billno.
        setModelNumber(templateObj, apikey, modelname, dataModel);
        dataModel.setValue("version", "1.0");
        dataModel.setValue("enable", true);
        dataModel.setValue("status", "A");

        dataModel.setValue("supportstream", true);
        dataModel.setValue("tablestatus", true);
        if(StringUtils.isNotEmpty(modeltype)) {
            dataModel.setValue("modeltype", ModelType.getModel(modeltype).getValue());
        }
        if(basellm != null) {
            dataModel.setValue("llmtype", basellm.getPkValue());
        }
        if(StringUtils.isNotEmpty(supplier)) {
            dataModel.setValue("modelowner", supplier);
        }
        if (kd.bos.util.StringUtils.isNotEmpty(context)) {
            // A template label such as 32k is translated to a token count. A label not in
            // getContextSize's table gives an empty value.
            dataModel.setValue("contexttoken", getContextSize(context));
            // customcontext is copied only for the custom "-1" context; every other label is
            // translated by getContextSize.
            if ("-1".equals(context)) {
                dataModel.setValue("customtoken", customcontext);
            }
        }
        if(StringUtils.isNotEmpty(embeddingConfig)) {
            dataModel.setValue("embeddingconfig", embeddingConfig);
        }
        // A non-positive embmaxlen leaves chunktoken at whatever value it already has.
        if(embmaxlen > 0) {
            dataModel.setValue( "chunktoken", embmaxlen);
        }
        if(StringUtils.isNotEmpty(abilitytag)) {
            dataModel.setValue("servicetag", ModelAbilityEnum.getModelValueByAbilityKey(abilitytag));
        }
        if(StringUtils.isNotEmpty(model)) {
            dataModel.setValue("configmodel", model);
        }
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity(KEY_ENTRY);
        // Rows that already exist are never overwritten. Only an empty entry gets the default row:
        // QPS strategy, maxparallel 10, and the template URL, authtype, authurl and clientid.
        if (entryEntity != null && entryEntity.isEmpty()) {
            // Creates exactly one row. All the following setValue calls address it by row index 0.
            dataModel.batchCreateNewEntryRow(KEY_ENTRY, 1);
            dataModel.setValue("num", 1, 0);
            dataModel.setValue("paralleltype", "QPS", 0);
            dataModel.setValue("maxparallel", 10, 0);
            dataModel.setValue("modelurl", url, 0);
            dataModel.setValue("authtype", authtype, 0);
            dataModel.setValue("authurl", authurl, 0);
            dataModel.setValue("instancedesc", "", 0);
            dataModel.setValue("clientid", clientid, 0);
            if(StringUtils.isNotEmpty(apikey)) {
                dataModel.setValue("secretkey", apikey, 0);
            }
        }

    }


    /**
     * An empty model name leaves number untouched. Without an apikey the number comes from
     * ServiceToNumberEnum by name, and if no mapping is found the number stays as it is. With an
     * apikey it takes the template's billno.
     */
    private void setModelNumber(DynamicObject templateObj, String apikey, String modelname, IDataModel dataModel) {
        if(StringUtils.isNotEmpty(modelname)) {
            if(StringUtils.isEmpty(apikey)) {
                //不通过模板生成，对名称进行解析截取
                String serviceNumber = ServiceToNumberEnum.getServiceNumberByName(modelname);
                if(StringUtils.isNotEmpty(serviceNumber)) {
                    dataModel.setValue("number", serviceNumber);
                }
            } else {
                //通过模板生成，代码使用模板编码
                dataModel.setValue("number", templateObj.getString("billno"));
            }
        }
    }


    /**
     * Converts a context label to a token count as a string. Each k is 1024 tokens: 32k becomes
     * 32768 and lte4k becomes 4096. -1 passes through to mark a custom size, and an unknown label
     * returns an empty string.
     */
    private String getContextSize(String context) {
        String result = "";
        switch (context) {
            case "lte4k":
                result = "4096";
                break;
            case "8k":
                result = "8192";
                break;
            case "16k":
                result = "16384";
                break;
            case "32k":
                result = "32768";
                break;
            case "64k":
                result = "65536";
                break;
            case "128k":
                result = "131072";
                break;
            case "256k":
                result = "262144";
                break;
            case "-1":
                result = "-1";
                break;
        }
        return result;
    }


    /**
     * Loads the template by billno. The property list covers the fields updateModelData reads.
     */
    private DynamicObject getTemplateObj(String templateNo) {
        QFilter qFilter = new QFilter( "billno", "=", templateNo);
        String properties ="id,billno,billstatus,modeltype,supplier,context,customcontext,abilitytag,modelname,modeldesc," +
                "url,authurl,authtype,basellm,model,embmaxlen,clientid,embeddingconfig";
        return BusinessDataServiceHelper.loadSingle("aicc_service_template", properties, new QFilter[] { qFilter });
    }


    /**
     * Builds the model type combo items, leaving out any type whose display name matches the
     * localized caption used below for document parsing. The kept items get consecutive ids
     * starting at 0. A DOC_PARSE item, with no id, is added at the end only when the current value
     * is DOC_PARSE.
     */
    public static List<ComboItem> createModelTypeComboItem(String model) {
        ModelType[] values = ModelType.values();
        List<ComboItem> list = new ArrayList(values.length);
        int i = 0;
        for (ModelType modelType : values) {
            if(!modelType.getName().equals(ResManager.loadKDString("文档解析","ServiceEditPlugin_15178792", "ai-aicc-plugin")) ) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(modelType.getName()));
                comboItem.setValue(modelType.getValue());
                comboItem.setId(i + "");
                list.add(comboItem);
                i++;
            }
        }
        //新增的时候，如果传入模型类型是文档解析，特殊处理
        if(model != null && model.equals(ModelType.DOC_PARSE.getValue())) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(ResManager.loadKDString("文档解析", "ServiceEditPlugin_15178792", "ai-aicc-plugin")));
            comboItem.setValue(ModelType.DOC_PARSE.getValue());
            list.add(comboItem);
        }

        return list;
    }

    /**
     * Only the first change's new value is read, and a null new value skips every branch. It
     * handles model type, context size, the data package checkbox and row authtype.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (e.getChangeSet()[0].getNewValue() != null) {
            String propertyValue = e.getChangeSet()[0].getNewValue().toString();
            if (e.getProperty().getName().equals(modelTypeControl) ) {
                doModelTypeChange(propertyValue);
            }
            if (e.getProperty().getName().equals("contexttoken")) {
                // A context of -1 means a custom size, so the customtoken field and its label
                // appear only for that value.
                if (propertyValue.equals("-1")) {
                    this.getView().setVisible(true, "customtoken");
                    this.getView().setVisible(true, "labelap");
                } else {
                    this.getView().setVisible(false, "customtoken");
                    this.getView().setVisible(false, "labelap");
                }
            }

            // Only ticking the box reacts. Unticking it leaves the rows as they are.
            if (e.getProperty().getName().equals(kdDataPackage) && propertyValue.equals("true")) {
                DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY);
                boolean isExist = false;
                int size = rows.size();
                for (int i = 0; i < size; i++) {
                    DynamicObject object = rows.get(i);
                    String url = object.getString("modelurl");
                    String authType = object.getString("authtype");
                    // A row that already has a URL or an auth type counts as filled in. The user
                    // is asked before such rows are overwritten. If no row is filled in, or no
                    // model type is set, kdDataPackageChange runs right away as long as there are
                    // rows.
                    if (StringUtils.isNotEmpty(url) || StringUtils.isNotEmpty(authType)) {
                        isExist = true;
                        break;
                    }
                }
                String modelType = (String) this.getModel().getValue(modelTypeControl);
                if (isExist && StringUtils.isNotEmpty(modelType)) {
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("authtype_callback", this);
                    String msg = ResManager.loadKDString("检测到您已经填写了url地址或者认证方式，勾选此选项后将自动修改您算法实例中的url地址和认证方式，是否为您覆盖？", "ServiceEditPlugin_15178666", "ai-aicc-plugin");
                    getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener);
                } else if (size > 0) {
                    kdDataPackageChange();
                }
            }

            // Every changed row gets the visibility for propertyValue, which is the new value of
            // the first change in the set.
            if (e.getProperty().getName().equals("authtype")) {
                ChangeData[] changeSet = e.getChangeSet();
                if (changeSet != null && changeSet.length > 0) {
                    CardEntry cardEntry = getView().getControl(KEY_ENTRY);
                    for (ChangeData changeData : changeSet) {
                        int rowIndex = changeData.getRowIndex();
                        instanceAuthChange(cardEntry, rowIndex, propertyValue);
                    }
                }
            }
        }
    }



    /**
     * The supplier field is first made optional. Only doAudioChange makes it mandatory again. A
     * value matching no type changes nothing else.
     */
    private void doModelTypeChange(String propertyValue) {
        ComboEdit supplierCombo = getView().getControl("modelowner");
        supplierCombo.setMustInput(false);
        //设置支持上下文值
        if (propertyValue.equals(ModelType.LLM.getValue())) {
            doLLMModelChange();
        } else if (propertyValue.equals(ModelType.RERANK.getValue())) {
            doRerankModelChange();
        } else if (propertyValue.equals(ModelType.EMBEDDING.getValue())) {
            doEMBModelChange();
        } else if(propertyValue.equals(ModelType.AUDIO.getValue()) ||
                propertyValue.equals(ModelType.TTS.getValue())) {
            doAudioChange();
        } else if (propertyValue.equals(ModelType.DOC_PARSE.getValue())) {
            doDocParseModelChange();
        }

    }

    /**
     * Document parsing hides the rate limits, token fields, embedding controls and the data
     * package checkbox.
     */
    private void doDocParseModelChange() {
        this.getView().setVisible(false, "flexpanelap2");
        this.getView().setVisible(false, "limitconfig");
        this.getView().setVisible(false, "customtoken");
        this.getView().setVisible(false, "contexttoken");
        this.getView().setVisible(false, "chunktoken", "embeddingconfig", "buttonap1",kdDataPackage);
    }

    /**
     * AUDIO and TTS hide llmtype, and paramCheck skips its llmtype requirement for these two types
     * in the same way. The supplier becomes mandatory instead.
     */
    private void doAudioChange() {
        ComboEdit supplierCombo = getView().getControl("modelowner");
        //供应商字段勾选必填
        supplierCombo.setMustInput(true);

        this.getView().setVisible(false, "limitconfig", "contexttoken",
                "customtoken", "labelap", "chunktoken", "servicetag", llmTypeControl,
                "paralleltype", "maxparallel","embeddingconfig", "buttonap1", kdDataPackage);
        this.getView().setVisible(true, "flexpanelap2");

    }

    /**
     * Embedding turns streaming off and shows chunktoken, the embedding config field and its
     * button, llmtype and servicetag.
     */
    private void doEMBModelChange() {
        this.getView().setVisible(false, "limitconfig");
        this.getView().setVisible(false, "contexttoken");
        this.getView().setVisible(false, "customtoken");
        this.getView().setVisible(false, "labelap");
        this.getView().setVisible(true, "chunktoken");
        this.getModel().setValue("supportstream", 0);
        this.getView().setVisible(true, "flexpanelap2","servicetag","embeddingconfig",llmTypeControl, "buttonap1");
    }

    /**
     * Rerank shows llmtype and servicetag but none of the token or embedding fields.
     */
    private void doRerankModelChange() {
        this.getView().setVisible(true, llmTypeControl);
        this.getView().setVisible(false, "limitconfig");
        this.getView().setVisible(false, "contexttoken");
        this.getView().setVisible(false, "customtoken");
        this.getView().setVisible(false, "labelap");
        this.getView().setVisible(false, "chunktoken", "embeddingconfig", "buttonap1");
        this.getView().setVisible(true, "flexpanelap2", "servicetag");
    }

    /**
     * LLM turns streaming on and shows the context size. The custom token field and its label
     * appear only when contexttoken is already -1.
     */
    private void doLLMModelChange() {
        this.getView().setVisible(true, llmTypeControl);
        this.getView().setVisible(true, "contexttoken");
        this.getView().setVisible(true, "limitconfig", "servicetag");
        this.getView().setVisible(false, "chunktoken", "embeddingconfig", "buttonap1");
        this.getModel().setValue("supportstream", 1);
        this.getView().setVisible(true, "flexpanelap2");
        String contextToken = (String)this.getModel().getValue("contexttoken");
        if(contextToken == null) {
            this.getView().setVisible(false, "labelap");
            this.getView().setVisible(false, "customtoken");
        } else if(contextToken.equals("-1")) {
            this.getView().setVisible(true, "labelap");
            this.getView().setVisible(true, "customtoken");
        } else {
            this.getView().setVisible(false, "labelap");
            this.getView().setVisible(false, "customtoken");
        }
    }


    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The order of the save steps matters: the parallel limits, then paramCheck, then id and
        // number handling, then syncing enable, then row preparation, clearing the entity caches
        // and finally scaling customtoken. A cancel or an exception in an early step stops every
        // later one.
        if (args.getSource() instanceof Save) {
            IDataModel iDataModel = getView().getModel();

            // Limits are 1000 for QPS and 60000 for RPM, and other strategies are not checked. For
            // example, QPS with 1200 shows the tip and cancels the save.
            String type = (String) iDataModel.getValue("paralleltype");
            if (type != null) {
                int maxParallel = (int) iDataModel.getValue("maxparallel");
                switch (type) {
                    case "QPS":
                        if (maxParallel > 1000) {
                            String message = ResManager.loadKDString("QPS策略最大并发数超出1000限制","ServiceEditPlugin_15178777", "ai-aicc-plugin");
                            getView().showTipNotification(message);
                            args.setCancelMessage(message);
                            args.setCancel(true);
                        }
                        break;
                    case "RPM":
                        if (maxParallel > 60000) {
                            String message = ResManager.loadKDString("RPM策略最大并发数超出60000限制","ServiceEditPlugin_15178778", "ai-aicc-plugin");
                            getView().showTipNotification(message);
                            args.setCancelMessage(message);
                            args.setCancel(true);
                        }
                        break;
                    default:
                }
            }
            // Returning here leaves the id, enable, the rows and customtoken unchanged on a
            // cancelled save.
            if (args.isCancel()) {
                return;
            }
            // Runs before the id, number, status or rows change; it zeroes contexttoken itself for
            // non-LLM types. Any failed check throws KDBizException, which aborts the save.
            paramCheck();
            long serviceId = (long)this.getModel().getValue("id");
            logger.info("save serviceId:{}", serviceId);
            // An id of 0 means a new record. Once its number passes the check, the id is generated
            // here, before the save, so entry rows can carry service_id and the cache key below can
            // be built from it.
            if(serviceId == 0){
                //数据重复性校验
                String number = (String) this.getModel().getValue("number");
                logger.info("save number:{}", number);
                // When the number is still the localized placeholder text, there is no duplicate
                // check and nothing is cached, so the number is not written back after the save.
                boolean numberTyped = !number.equals(ResManager.loadKDString("Algo_随机码","ServiceEditPlugin_15178779", "ai-aicc-plugin"));
                if(numberTyped) {
                    QFilter qFilter = new QFilter("number", "=", number);
                    // Any existing service with the same number aborts the save with a
                    // KDBizException.
                    DynamicObject one = BusinessDataServiceHelper.loadSingle(SERVICE_ENTITY, new QFilter[]{qFilter});
                    if (one != null) {
                        String msg = String.format(ResManager.loadKDString("“服务编码” 值 “%s” 已存在，请输入其他值","ServiceEditPlugin_15178780", "ai-aicc-plugin"), number);
                        throw new KDBizException(msg);
                    }
                }
                serviceId=DB.genLongId(SERVICE_ENTITY);
                this.getModel().setValue("id", serviceId);
                if(numberTyped) {
                    // The typed number is held in the app cache under the new id. afterDoOperation
                    // reads it back after the save, writes it to the record, saves again, and
                    // removes the key once that save succeeds.
                    IAppCache appCache = CacheHelper.getAppCache();
                    appCache.put("aicc_service_save_" + serviceId, number);
                }

            }


            //将状态和启用字段保持一致
            boolean tablestatus = (boolean)this.getModel().getValue("tablestatus");
            // A set tablestatus stores enable as 1 and a cleared one stores 0.
            this.getModel().setValue("enable", !tablestatus ? "0" : "1");

            DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY);
            for (DynamicObject rowObject : rows) {
                // Every row is stamped with the service id, the current time and instance status C
                // on every save, whether or not the row was edited.
                rowObject.set("service_id", serviceId);
                rowObject.set("modifydatefield", new Timestamp(System.currentTimeMillis()));
                rowObject.set("instancestatus",  "C");
                String clientid = (String)rowObject.get("clientid");
                String secretkey = (String)rowObject.get("secretkey");
                String usersecretkey = (String)rowObject.get("usersecretkey");
                // A value is encoded only if it is not already encrypted, so saving again does not
                // encode twice. buildInstance decodes these values for connection tests.
                if(StringUtils.isNotEmpty(clientid) && !Encrypters.isEncrypted(clientid)) {
                    rowObject.set("clientid", Encrypters.encode(clientid));
                }
                if(StringUtils.isNotEmpty(secretkey) && !Encrypters.isEncrypted(secretkey)) {
                    rowObject.set("secretkey", Encrypters.encode(secretkey));
                }
                if(StringUtils.isNotEmpty(usersecretkey) && !Encrypters.isEncrypted(usersecretkey)) {
                    rowObject.set("usersecretkey", Encrypters.encode(usersecretkey));
                }

            }

            //清除缓存
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(SERVICE_ENTITY);
            // Drops cached service and instance entities, so later reads load the data just saved.
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(entityType);
            cacheManager.removeByDt();
            MainEntityType instanceDT = EntityMetadataCache.getDataEntityType("aicc_instance");
            DataEntityCacheManager instanceManager = new DataEntityCacheManager(instanceDT);
            instanceManager.removeByDt();

            // The value here is in thousands, as typed. The next lines scale it, so 32 becomes
            // 32768. afterDoOperation divides it back for display after the save.
            int customtoken = (int) iDataModel.getValue("customtoken");

                //客户端配置的大小是k（千），保存时，最后将1024*customtoken存入库中
                customtoken  = customtoken * 1024;
                iDataModel.setValue("customtoken", customtoken);

        }
        if (args.getSource() instanceof Donothing) {
            Donothing donothing = (Donothing) args.getSource();
            // Only the connecttest operation is handled. Other no-op operations fall through the
            // switch unchanged.
            String operate = donothing.getOperateKey();
            switch (operate) {
                case "connecttest":
                    //1分钟测试20次
                    final int CONNECT_MAX_TIMES = 20;
                    // Allows 20 tests for each service within the cache's 60-second timeout. Tests
                    // 1 to 20 raise the count from 1 to 20 and run. The 21st only shows the busy
                    // tip. An unsaved record uses id 0, so all unsaved records share one counter.
                    LocalMemoryCache localMemoryCache = EngineCacheUtil.getLocalCacheByTimeOut(CONNECT_CACHE_KEY, 60);
                    String instanceKey = String.format("aicc_test_count_%s", this.getModel().getValue("id"));

                    Object cachedCount =  localMemoryCache.get(instanceKey);
                    Integer count = cachedCount == null ? 0 : (Integer) cachedCount;
                    if (count >= CONNECT_MAX_TIMES) {
                        getView().showTipNotification(ResManager.loadKDString("测试过于频繁，请稍后再试！","ServiceEditPlugin_15178755", "ai-aicc-plugin"));
                    } else {
                        // Both branches store count + 1. A missing entry starts the count at 1.
                        if(count == 0) {
                            localMemoryCache.put(instanceKey,1);
                        } else {
                            count ++;
                            localMemoryCache.put(instanceKey,count);
                        }
                        connectModel();
                    }
                    break;
                default:
            }
        }
        //删除服务时，忽略实例和任务对服务的引用
        if (args.getSource() instanceof Delete) {
            Delete delete = (Delete)args.getSource();
            // Tells the delete operation to ignore references from instances and tasks, the same
            // two sources lockEmbeddingService disregards.
            delete.getOption().setVariableValue("ignorerefentityids", "aicc_instance,aicc_task");
        }

    }


    /**
     * Called from the save path before the id is assigned. Each failed check shows a tip and
     * throws KDBizException, which aborts the save. The checks are the API style for all types
     * except AUDIO and TTS, the embedding config for EMBEDDING, the auth URL for BAIDU and
     * XMINDAI, and the JSON body and header.
     */
    public void paramCheck() {
        String modeltype = (String) this.getModel().getValue(modelTypeControl);
        if(!modeltype.equals("LLM")) {
            this.getModel().setValue("contexttoken", '0');
        }
        //校验
        if(!modeltype.equals(ModelType.AUDIO.getValue()) && !modeltype.equals(ModelType.TTS.getValue())) {
            // AUDIO and TTS are exempt because doAudioChange hides llmtype for them.
            DynamicObject llmType = (DynamicObject)this.getModel().getValue(llmTypeControl);
            if(llmType == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写API出入参样式","ServiceEditPlugin_15178783", "ai-aicc-plugin"));
                throw new KDBizException(ResManager.loadKDString("请填写API出入参样式","ServiceEditPlugin_15178783", "ai-aicc-plugin"));
            }
        }
        if(modeltype.equals("EMBEDDING")) {
            DynamicObject embeddingObject = (DynamicObject)this.getModel().getValue(embeddingControl);
            if(embeddingObject == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写Embedding名称配置","ServiceEditPlugin_15178793", "ai-aicc-plugin"));
                throw new KDBizException(ResManager.loadKDString("请填写Embedding名称配置","ServiceEditPlugin_15178793", "ai-aicc-plugin"));
            }
        }
        String authtype = (String)this.getModel().getValue("authtype");
        if(authtype != null) {
            //签名式认证时，必填认证URL
            if(authtype.equals("BAIDU") || authtype.equals("XMINDAI")) {
                String authurl = (String)this.getModel().getValue("authurl");
                if(StringUtils.isEmpty(authurl)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写认证URL地址","ServiceEditPlugin_15178785", "ai-aicc-plugin"));
                    throw new KDBizException(ResManager.loadKDString("请填写认证URL地址","ServiceEditPlugin_15178785", "ai-aicc-plugin"));
                }
            }
         }
        String customparam = (String)this.getModel().getValue("customparam");
         String customheader = (String)this.getModel().getValue("customheader");
        // Only a parse exception fails these checks. The parsed result is thrown away.
        try {
            JSON.parseObject(customparam);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("请求体body字段解析格式异常，请检查是否符合JSON规范。","ServiceEditPlugin_15178794", "ai-aicc-plugin"));
        }
        try {
            JSON.parseObject(customheader);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("请求头header字段解析格式异常，请检查是否符合JSON规范。","ServiceEditPlugin_15178795", "ai-aicc-plugin"));
        }


    }

    /**
     * Maps an instance row to an Instance and decodes each credential that was encoded at save
     * time. maxparallel goes through Integer.parseInt, so a value that is not a number throws
     * NumberFormatException.
     */
    private Instance buildInstance(DynamicObject dynamicObject) {
        String authtype = dynamicObject.getString("authtype");
        String modelurl = dynamicObject.getString("modelurl");
        String authurl = dynamicObject.getString("authurl");
        String clientid = dynamicObject.getString("clientid");
        String secretkey =  dynamicObject.getString("secretkey");
        String usersecretkey = dynamicObject.getString("usersecretkey");
        String paralleltype = dynamicObject.getString("paralleltype");
        String maxparallel = dynamicObject.getString("maxparallel");
        String apikey = dynamicObject.getString("apikey");

        Instance instance = new Instance();
        instance.setAuthType(AuthorizationType.parse(authtype));
        instance.setModelUrl(modelurl);
        instance.setAuthUrl(authurl);
        if (StringUtils.isNotEmpty(clientid)) {
            instance.setClientId(Encrypters.decode(clientid));
        }
        if (StringUtils.isNotEmpty(secretkey)) {
            instance.setSecretKey(Encrypters.decode(secretkey));
        }
        if (StringUtils.isNotEmpty(usersecretkey)) {
            instance.setProxyUserSecretKey(Encrypters.decode(usersecretkey));
        }
        if(StringUtils.isNotEmpty(apikey)) {
            instance.setApiKey(Encrypters.decode(apikey));
        }
        instance.setParallelType(paralleltype);
        instance.setMaxParallel(Integer.parseInt(maxparallel));
        return instance;
    }

    /**
     * Each test gets a new task id with streaming on. A URL starting with ws, which also covers
     * wss, is sent over WebSocket after buildParams reshapes the body. Any other URL goes over
     * HTTP. Any exception from either path becomes a failed-test tip and a KDBizException.
     */
    private void executeConnect(Instance instance, String params, String modelType) {
        boolean wsReq = false;
        Task task = new Task();
        task.setId(TaskDao.genTaskID());
        task.setStream(true);
        String modelUrl = instance.getModelUrl();
        if(StringUtils.isNotEmpty(modelUrl) && (modelUrl.startsWith("wss") || modelUrl.startsWith("ws"))) {
            wsReq = true;
            params = buildParams(params);
        }
        task.setRequestBody(params);
        task.setSourceCode("agent_platform");
        logger.info("requestBody:" + params);
        try {
            if(!wsReq) {
                reqByHttp(instance,task, modelType);
            } else {
                reqByWS(instance, task);
            }
        } catch (Exception e) {
            getView().showTipNotification(ResManager.loadKDString("测试失败","ServiceEditPlugin_15178790", "ai-aicc-plugin"));
            throw new KDBizException(ResManager.loadKDString("测试失败","ServiceEditPlugin_15178790", "ai-aicc-plugin"));
        }

    }

    /**
     * Starts the WebSocket test runner, then waits up to 300000 ms, or five minutes, for a JSON
     * entry with a result field under wsTest_ followed by the task id in the aicc local cache. A
     * result of success shows the success notice and anything else shows the error notice. The key
     * is removed only when the wait runs out.
     */
    private void reqByWS(Instance instance, Task task) {
        logger.info("开始ws测试请求。。。" );
        XfWebSocketTestRunner xfWebSocketRunner = new XfWebSocketTestRunner();
        Executor.TaskRunner runner = new Executor.TaskRunner(task, instance);
        xfWebSocketRunner.run(runner);
        LocalMemoryCache localCache = EngineCacheUtil.getLocalCache("aicc");
        String wsTag =  "wsTest_" + task.getId();
        long startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime <= 300000) {
            Object o = localCache.get(wsTag);
            if(o != null) {
                JSONObject jsonObject = JSON.parseObject(o.toString());
                String result = jsonObject.getString("result");
                if(result != null) {
                    if(result.equals("success")) {
                        getView().showSuccessNotification(ResManager.loadKDString("测试成功，连接正常。","ServiceEditPlugin_001", "ai-aicc-plugin"));
                    } else {
                        getView().showErrorNotification(ResManager.loadKDString("测试失败","ServiceEditPlugin_002", "ai-aicc-plugin"));
                    }
                    return;
                }
            }

        }

        localCache.remove(wsTag);
    }

    /**
     * Sends the test as an HTTP POST built by Authorization.createPost, with X-Request-Id set to
     * the context trace id or a random UUID. A 200 counts as success, except for EMBEDDING, where
     * each body line is checked by the GaiService embeddingCheck call. Other status codes and
     * exceptions show a failure tip.
     */
    private void reqByHttp(Instance instance,Task task, String modelType) {
        HttpPost httpPost = Authorization.createPost(instance, task);
        RequestContext context = RequestContext.get();
        String traceId = Strings.isNullOrEmpty(context.getTraceId()) ? UUID.randomUUID().toString() : context.getTraceId();
        httpPost.addHeader("X-Request-Id", traceId);

        AiccResult result = new AiccResult();
        // try-with-resources closes the response whichever path is taken, including the exception
        // path.
        try (CloseableHttpResponse response = Utils.getClient().execute(httpPost)) {
            int errCode = response.getStatusLine().getStatusCode();
            logger.info("execute test task : {} response code: {}", task.getId(), errCode);
            HttpEntity entity = response.getEntity();

            if (errCode == 200) {
                // For embeddings, a 200 is not enough: each response line is checked with the API
                // style number and the configured dimension, and status true decides success.
                if(modelType.equals(ModelType.EMBEDDING.getValue())) {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            DynamicObject llmObject = (DynamicObject)this.getModel().getValue("llmtype");
                            String number = llmObject.getString("number");
                            DynamicObject embeddingObject = (DynamicObject)this.getModel().getValue("embeddingconfig");
                            int dimension = embeddingObject.getInt("dimension");
                            Map<String,String> checkMap = (Map)DispatchServiceHelper.invokeBizService("ai", "gai",
                                    "GaiService", "embeddingCheck", new Object[]{number, line, dimension});
                            if(checkMap.get("status").equals("true")) {
                                getView().showSuccessNotification(ResManager.loadKDString("测试成功","ServiceEditPlugin_15178789", "ai-aicc-plugin"));
                            } else {
                                String errorMessage = checkMap.get("message");
                                getView().showTipNotification(ResManager.loadKDString("测试失败,结果解析异常：","ServiceEditPlugin_15178796", "ai-aicc-plugin") + errorMessage);
                            }

                        }
                    }
                } else {
                    result.setErrorCode(String.valueOf(0));
                    getView().showSuccessNotification(ResManager.loadKDString("测试成功","ServiceEditPlugin_15178789", "ai-aicc-plugin"));
                }
            } else {
                String resp = EntityUtils.toString(entity, "UTF-8");
                result.setErrorCode(String.valueOf(errCode));
                // An empty error body is replaced by the status code and a localized hint, so a
                // 404 with no body reports 404 followed by that hint.
                if(StringUtils.isEmpty(resp)) {
                    resp = errCode + ResManager.loadKDString(" Found,请检查URL配置","ServiceEditPlugin_15178797", "ai-aicc-plugin");
                }
                logger.error(ResManager.loadKDString("测试失败：","ServiceEditPlugin_15178790", "ai-aicc-plugin") + resp);
                result.setMessage(resp);
                getView().showTipNotification(ResManager.loadKDString("测试失败: ","ServiceEditPlugin_15178790", "ai-aicc-plugin") + resp);

            }
        } catch (Exception e) {
            logger.error(e.getMessage() + "," + httpPost.getURI().toString(), e);
            // Exceptions are mapped by Constant.httpError, using the instance host and the
            // message, into the error code and message kept in result.
            ErrorCode errorCode = Constant.httpError(instance.getHost(), e.getMessage());
            result.setErrorCode(errorCode.getCode());
            result.setMessage(errorCode.getMessage());
            getView().showTipNotification(ResManager.loadKDString("测试失败","ServiceEditPlugin_15178790", "ai-aicc-plugin"));
        }
    }

    /**
     * Adds a chat block for WebSocket requests. For example, {"model":"m"} becomes
     * {"model":"m","parameter":{"chat":{"domain":"m","temperature":0.5}}}. Empty input, or JSON
     * that parses to null, is returned as given.
     */
    private String buildParams(String params) {
        if(StringUtils.isNotEmpty(params)) {
            JSONObject jsonObject = JSON.parseObject(params);
            if(jsonObject != null) {
                String model = jsonObject.getString("model");
                Map<String,Object> parameter = new HashMap<>();
                parameter.put("domain", model);
                parameter.put("temperature", 0.5);
                Map<String,Object> map = new HashMap<>();
                map.put("chat", parameter);
                jsonObject.put("parameter", map);
                return jsonObject.toJSONString();
            }
        }

        return params;
    }

    /***
     * 处理选择流量包的情况。
     * @param afterDoOperationEventArgs
     */
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        // After a row is added, every row is renumbered. When the data package box is ticked, only
        // the last row gets the data package URL and auth type, so rows already filled in keep
        // their settings.
        if(afterDoOperationEventArgs.getSource() instanceof NewEntry) {
            boolean isKdDataPackage = (boolean)this.getModel().getValue(kdDataPackage);
            DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY);
            CardEntry cardEntry = getView().getControl(KEY_ENTRY);
            int size = rows.size();
            String modelType = (String) this.getModel().getValue(modelTypeControl);
            ModelType modelTypeEnum = ModelType.getModel(modelType);
            for (int i = 0; i < size; i++) {
                DynamicObject object = rows.get(i);
                object.set("num", i + 1);
                if(i == size - 1 && isKdDataPackage) {
                    //当前为最后一条，且数据包认证
                    String modelDomain = System.getProperty("aicc.auth.llmpackage.url");
                    if(StringUtils.isEmpty(modelDomain)){
                        modelDomain = defaultMaasUrl;
                    }
                    String modelUrl = "";
                    // Only LLM, EMBEDDING and RERANK produce a URL. For other types the last row's
                    // modelurl is set to an empty string.
                    if (modelTypeEnum != null) {
                        switch (modelTypeEnum) {
                            case LLM:
                                modelUrl = String.format("%s/proxy/v1/chat/completions", modelDomain);
                                break;
                            case EMBEDDING:
                                modelUrl = String.format("%s/proxy/v1/embeddings", modelDomain);
                                break;
                            case RERANK:
                                modelUrl = String.format("%s/proxy/v1/knowledge/service/rerank", modelDomain);
                                break;
                        }
                    }
                    object.set("modelurl", modelUrl);
                    object.set("authtype", AuthorizationType.KD_DATA_PACKAGE);
                }
            }
            // The entry is refreshed before credential visibility is set again for each row from
            // its authtype.
            getView().updateView(KEY_ENTRY);
            for (int i = 0; i < size; i++) {
                DynamicObject object = rows.get(i);
                String authType = object.getString("authtype");
                instanceAuthChange(cardEntry, i,authType);
            }
        }
        //删除实例行时，需要重新设置序号
        if (afterDoOperationEventArgs.getSource() instanceof DeleteEntry ) {
            DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY);
            int size = rows.size();
            for (int i = 0; i < size; i++) {
                DynamicObject object = rows.get(i);
                object.set("num", i + 1);
                // Only the num cell of each row is refreshed, not the whole entry.
                this.getView().updateView("num",i);
            }
        }

        //保存后，用缓存中的编码回写并重新保存
        if (afterDoOperationEventArgs.getSource() instanceof Save ) {
            //customtoken 保存时*1024，但单据模型不变,再将customtoken回显单据模型
            int customtoken = (int) this.getModel().getValue("customtoken");

            DynamicObject dynamicObject = this.getModel().getDataEntity();
            String serviceId = dynamicObject.getString("id");
            IAppCache appCache = CacheHelper.getAppCache();
            // Present only for a new record saved with a typed number, as cached in
            // beforeDoOperation.
            String serviceNumber = (String) appCache.get("aicc_service_save_" + serviceId, String.class);
            if (serviceNumber != null) {
                dynamicObject.set("number", serviceNumber);
                this.getModel().setValue("number", serviceNumber);
                getView().updateView("number");
                // Saves again with the number. The cache key is removed only when this save
                // succeeds, so a failed save leaves the key for the next save of the same id.
                OperationResult saveResult = SaveServiceHelper.saveOperate(SERVICE_ENTITY, new DynamicObject[]{dynamicObject}, OperateOption.create());
                if (saveResult.isSuccess()) {
                    appCache.remove("aicc_service_save_" + serviceId);
                }
            }
            // The save has left the multiplied figure in the model, so divide it back for display,
            // after the number write-back above has saved the multiplied figure again.
            // For example, 32768 / 1024 shows 32 again. Without this, a second save would multiply
            // an already multiplied value.
            this.getModel().setValue("customtoken",customtoken / 1024);


            DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY);
        	CardEntry cardEntry = getView().getControl(KEY_ENTRY);
            // Saving rebinds the rows, so credential visibility is set again from each row's
            // authtype.
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject object = rows.get(i);
                String authType = object.getString("authtype");
                instanceAuthChange(cardEntry, i,authType);
            }

        }
    }

    /**
     * Sets one row's credential fields from its authtype. Empty, KD_DATA_PACKAGE and NONE hide all
     * four fields, OAUTHTOKEN shows only apikey, and any other value shows clientid, secretkey and
     * usersecretkey.
     */
    public void instanceAuthChange(CardEntry cardEntry, int i, String authType) {
        if(StringUtils.isEmpty(authType)) {
            cardEntry.setChildVisible(false, i, "clientid", "secretkey", "usersecretkey", "apikey");
        } else if (authType.equals(AuthorizationType.KD_DATA_PACKAGE.name()) || authType.equals(AuthorizationType.NONE.name())){
            cardEntry.setChildVisible(false, i, "clientid", "secretkey", "usersecretkey", "apikey");
        } else if (authType.equals(AuthorizationType.OAUTHTOKEN.name())) {
            cardEntry.setChildVisible(true, i, "apikey");
            cardEntry.setChildVisible(false, i, "clientid", "secretkey", "usersecretkey");
        } else {
            cardEntry.setChildVisible(false, i, "apikey");
            cardEntry.setChildVisible(true, i,  "clientid", "secretkey", "usersecretkey");
        }
    }


    /**
     * Only the llmtype field is filtered: its list shows API styles whose modeltype equals the
     * service's model type.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals(fieldKey, llmTypeControl)) {
            QFilter qFilter = buildFilter( );
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * With no model type selected, the method returns null and that null is passed on as the list
     * filter.
     */
    private QFilter buildFilter() {
        String serviceType = (String)getModel().getValue(modelTypeControl);
        if(StringUtils.isNotEmpty(serviceType)) {
            return new QFilter("modeltype", "=", serviceType);
        }
        return null;
    }

    /**
     * Runs a connection test for each selected instance row. DOC_PARSE, AUDIO and TTS are refused
     * with a KDBizException. The request body comes from EmbeddingRequestAdapter for EMBEDDING, or
     * from the API style's testparams for other types. With no rows selected, nothing is sent.
     */
    private boolean connectModel() {
        DynamicObject currentService = this.getModel().getDataEntity();
        String modelType = currentService.getString(modelTypeControl);
        if(modelType.equals("DOC_PARSE") || modelType.equals("AUDIO") || modelType.equals("TTS")) {
            getView().showTipNotification(ResManager.loadKDString("暂不支持该模型类型测试","ServiceEditPlugin_15178781", "ai-aicc-plugin"));
            throw new KDBizException(ResManager.loadKDString("暂不支持该模型类型测试","ServiceEditPlugin_15178781", "ai-aicc-plugin"));
        }
        String connectParam = "";
        // The API style is reloaded by id to read its number and testparams.
        long llmId = currentService.getLong("llmtype.id");
        DynamicObject llmObject = BusinessDataServiceHelper.loadSingle(llmId, AICC_LLM);
        if (modelType.equals("EMBEDDING")) {
            String number = llmObject.getString("number");
            DynamicObject embeddingObject = (DynamicObject)this.getModel().getValue("embeddingconfig");
            if(embeddingObject == null) {
                getView().showTipNotification(ResManager.loadKDString("请检查配置，embedding名称不能为空！","ServiceEditPlugin_15178798", "ai-aicc-plugin"));
                throw new KDBizException(ResManager.loadKDString("请检查配置，embedding名称不能为空！","ServiceEditPlugin_15178798", "ai-aicc-plugin"));
            }
            // For embeddings, a missing embedding config is refused before the request is built,
            // because the request needs that config's id.
            connectParam = EmbeddingRequestAdapter.getRequest(number, embeddingObject.getLong("id"), getView());
        } else {
            connectParam = llmObject.getString("testparams");
        }
        String serviceModelConfig = (String) this.getModel().getValue("configmodel");

        EntryGrid entryGrid = this.getControl("entryentity");
        // The selected indexes are positions in the entry collection, so each one picks its row
        // directly.
        int[] selectRows = entryGrid.getSelectRows();

        DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
        if (selectRows != null && selectRows.length > 0) {
            for (int selectRow : selectRows) {
                DynamicObject dynamicObject = entity.get(selectRow);
                Map bodyMap = JSON.parseObject(connectParam, Map.class);
                Instance instance = buildInstance(dynamicObject);
                String customParam = (String)dynamicObject.get("customparam");
                if(StringUtils.isNotEmpty(customParam)) {
                    Map<String, Object> customParamMap = JSON.parseObject(customParam, Map.class);
                    for (Map.Entry<String, Object> entry : customParamMap.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        // Row custom params only add keys the test body lacks, so keys already in
                        // the test body win. Each row starts from the API style's body.
                        if(!bodyMap.containsKey(key)) {
                            bodyMap.put(key, value);
                        }
                    }
                }
                // The service's configmodel fills model only when neither the test body nor the
                // row's custom params gave one. For example, a body without model and configmodel
                // m1 sends model m1.
                if(bodyMap.get("model") == null && StringUtils.isNotEmpty(serviceModelConfig)) {
                    bodyMap.put("model", serviceModelConfig);
                }

                executeConnect(instance, JSON.toJSONString(bodyMap), modelType);

            }
        }

        return true;
    }
}
