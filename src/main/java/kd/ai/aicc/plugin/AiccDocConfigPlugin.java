/*
 * Runs a document-parsing configuration form. After binding, it fills the service combo from
 * AiccServiceImpl's doc-parse list. The selected service number, whether stored at bind time or
 * picked later, chooses one of three text sets for the type label and the description label. When
 * the form is opened with an "id" custom parameter, the stored aicc_docparse_config record with
 * that id is shown in the same form in place of a new record. On every close, the service number
 * of the first stored config record is handed back to the parent.
 */
package kd.ai.aicc.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.ai.aicc.mservice.AiccService;
import kd.ai.aicc.mservice.AiccServiceImpl;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Title:
 *      文档配置基本资料-插件
 */
public class AiccDocConfigPlugin extends AbstractBasePlugIn {

    /**
     * "servicenumber" is both the model field read through getValue and the key of the combo
     * control filled in afterBindData.
     */
    private String serviceControl = "servicenumber";
    private String labelTypeControl = "typelabel";
    private String labelDescControl = "desclabel";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 初始化默认提示
        if (this.getModel().getValue(serviceControl) != null) {
            String serviceNumber = (String) this.getModel().getValue(serviceControl);
            switch (serviceNumber) {
                case "KINGDEE_DOCPARSE_SIMPLE": kingdeeModelDocparseSimpleChange(); break;
                case "KINGDEE_DOCPARSE_KDVISION_V1": kingdeeModelDocparseKdVisionV1Change(); break;
                case "KINGDEE_DOCPARSE_KDVISION_V2": kingdeeModelDocparseKdVisionV2Change(); break;
                default:
                    break;
            }
        }
    }

    // 文件识别模型（简单版本）
    private void kingdeeModelDocparseSimpleChange() {

        Label label = this.getView().getControl(labelTypeControl);
        label.setText(ResManager.loadKDString("支持的文档类型：doc、docx、pdf、xls、xlsx", "AiccDocConfigPlugin_0", "ai-aicc-plugin"));
        Label descLabel = this.getView().getControl(labelDescControl);
        descLabel.setText(ResManager.loadKDString("模型描述：体验版本，仅支持可解析的word、pdf、excel里的文字识别，不支持扫描版文件、文件中图片的提取，不支持表格结构的提取，不支持复杂版式（比如多栏）的提取。", "AiccDocConfigPlugin_1", "ai-aicc-plugin"));
    }

    // 常规模型-文档解析模型V1
    private void kingdeeModelDocparseKdVisionV1Change() {

        Label label = this.getView().getControl(labelTypeControl);
        label.setText(ResManager.loadKDString("支持的文档类型：pdf、doc、docx、wps、bmp、jpg、jpeg、png", "AiccDocConfigPlugin_2", "ai-aicc-plugin"));
        Label descLabel = this.getView().getControl(labelDescControl);
        descLabel.setText(ResManager.loadKDString("模型描述：支持word、pdf、图片类文字识别，支持扫描版文件识别，支持表格、多栏、图片、页眉页脚等多类型的文档结构解析，并最终按真实阅读顺序输出。", "AiccDocConfigPlugin_3", "ai-aicc-plugin"));

    }

    // 常规模型-文档解析模型V2
    private void kingdeeModelDocparseKdVisionV2Change() {

        // V1 and V2 use the same resource key AiccDocConfigPlugin_2, so their type labels are
        // identical and only the description differs.
        Label label = this.getView().getControl(labelTypeControl);
        label.setText(ResManager.loadKDString("支持的文档类型：pdf、doc、docx、wps、bmp、jpg、jpeg、png", "AiccDocConfigPlugin_2", "ai-aicc-plugin"));
        Label descLabel = this.getView().getControl(labelDescControl);
        descLabel.setText(ResManager.loadKDString("模型描述：相较于V1版本对于复杂版面和表格准确率更高，同时支持检出文档标题层级结构，支持word、pdf、图片类文字识别，支持扫描版文件识别，支持多级标题、表格、多栏、图片、页眉页脚等多类型的文档结构解析，并最终按真实阅读顺序输出", "AiccDocConfigPlugin_4", "ai-aicc-plugin"));

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String property = e.getProperty().getName();
        if (property.equals(serviceControl)) {
            // Only the first change-set entry is read. A cleared field gives null, which returns
            // early and leaves the previous labels showing.
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue == null) {
                return;
            }
            String value = newValue.toString();
            switch (value) {
                case "KINGDEE_DOCPARSE_SIMPLE": kingdeeModelDocparseSimpleChange(); break;
                case "KINGDEE_DOCPARSE_KDVISION_V1": kingdeeModelDocparseKdVisionV1Change(); break;
                case "KINGDEE_DOCPARSE_KDVISION_V2": kingdeeModelDocparseKdVisionV2Change(); break;
                default:
                    break;
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        AiccService aiccService = new AiccServiceImpl();
        List<Map<String, Object>> docServiceList = aiccService.getDocParseList();
        // Each service map becomes one combo item whose value is its "number", matching the
        // strings the switch statements test.
        List<ComboItem> list = new ArrayList<>(docServiceList.size());
        for (Map<String, Object> service : docServiceList) {
            ComboItem comboItem = new ComboItem();
            // Any entry whose "active" is not exactly Boolean.TRUE still gets a value but no
            // caption; this includes a missing key or the string "true".
            if (Boolean.TRUE.equals(service.get("active")))			// 停用的服务不设置显示名称
                comboItem.setCaption(new LocaleString((String) service.get("name")));
            comboItem.setValue((String) service.get("number"));
            list.add(comboItem);
        }
        ComboEdit serviceCombo = this.getView().getControl(serviceControl);
        serviceCombo.setComboItems(list);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // A missing or empty id keeps the freshly created blank record; otherwise that record is
        // loaded by primary key.
        String id = (String) showParameter.getCustomParam("id");
        BaseShowParameter bsp = new BaseShowParameter();
        bsp.setFormId("aicc_docparse_config");
        bsp.setPkId(id);
        // InCurrentForm replaces this page's content rather than opening a separate window.
        bsp.getOpenStyle().setShowType(ShowType.InCurrentForm);
        if (StringUtils.isNotEmpty(id)) {
            this.getView().showForm(bsp);
        }
    }


    private void returnDataToParent() {
        // All aicc_docparse_config records are loaded with no filter and only the first is used,
        // so with several records the one returned follows load order. With none, nothing is
        // returned to the parent.
        DynamicObject[] docConfig = BusinessDataServiceHelper.load("aicc_docparse_config", "id,servicenumber", null);
        if (docConfig.length > 0) {
            this.getView().returnDataToParent(docConfig[0].getString("servicenumber"));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The number is read from stored data, so an unsaved change made in this form is not what
        // the parent receives.
        returnDataToParent();
    }

}
