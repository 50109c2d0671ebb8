/*
 * Exercises several forms through BaseView; the tests read its messages, children, returnData,
 * closed and confirmMessage fields directly. Each test first saves the records it needs with save,
 * then opens a form, sets values or clicks buttons. It then checks captions, tips, combo items,
 * labels and what reaches the parent. The forms covered are the instance form's context address
 * field, the document parsing config form, the model type chooser and the migration notice.
 */
package kd.ai.aicc.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.Tips;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AiccFormsTest {

    /**
     * Takes field name and value pairs, e.g. save("aicc_service", "number", "X", "enable", "1")
     * sets two fields. An odd count leaves the last name without a value and throws
     * ArrayIndexOutOfBoundsException.
     */
    public static DynamicObject save(String entity, Object... values) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /**
     * Opens the form with default show parameters and no custom params.
     */
    static BaseView open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return BaseView.open(parameter);
    }

    @Test
    void instanceContextUrlFollowsTheService() {
        // Two services: one whose number switches the field to model ID wording, and one that must
        // restore the defaults.
        DynamicObject claude = save("aicc_service", "number", "AWS_ANTHROPIC_CLAUDE_MESSAGES");
        DynamicObject other = save("aicc_service", "number", "OTHER_SERVICE");
        BaseView view = open("aicc_instance");
        TextEdit contextUrl = view.getControl("contexturl");

        view.getModel().setValue("service", claude.getPkValue());
        assertEquals("上下文地址(模型 ID)", contextUrl.getCaption().toString());
        // Tips pile up on the control, so only the last one added is checked against the current
        // choice.
        String tip = last(contextUrl.getTips()).getContent().toString();
        assertTrue(tip.contains("model-ids.html") && tip.contains("claude-messages-supported-models"), tip);

        // Switching back must restore both the caption and the tip, not just stop adding the model
        // ID ones.
        view.getModel().setValue("service", other.getPkValue());
        assertEquals("上下文地址", contextUrl.getCaption().toString());
        assertEquals("请填写上下文地址", last(contextUrl.getTips()).getContent().toString());
    }

    /**
     * Throws on an empty list, which means no tip was set at all.
     */
    static Tips last(List<Tips> tips) {
        return tips.get(tips.size() - 1);
    }

    @Test
    void docParseConfigListsServicesAndFollowsTheChoice() {
        save("aicc_service", "number", "KINGDEE_DOCPARSE_SIMPLE", "name", "简单版", "modeltype", "DOC_PARSE", "enable", "1");
        save("aicc_service", "number", "KINGDEE_DOCPARSE_KDVISION_V1", "name", "V1", "modeltype", "DOC_PARSE", "enable", "0");
        // The LLM record checks that only DOC_PARSE services reach the combo.
        save("aicc_service", "number", "LLM_ONE", "modeltype", "LLM", "enable", "1");
        BaseView view = open("aicc_docparse_config");
        ComboEdit combo = view.getControl("servicenumber");
        // Two items, because the LLM service is filtered out.
        assertEquals(2, combo.getComboItems().size());
        // Only the enabled service gets a caption, e.g. KINGDEE_DOCPARSE_SIMPLE with enable 1 has
        // one, while the V1 service with enable 0 has none.
        combo.getComboItems().forEach(item -> assertEquals(item.getValue().equals("KINGDEE_DOCPARSE_SIMPLE"), item.getCaption() != null));

        // Choosing V1 updates the type and description labels for that service.
        view.getModel().setValue("servicenumber", "KINGDEE_DOCPARSE_KDVISION_V1");
        assertTrue(view.<Label>getControl("typelabel").getText().contains("wps"));
        assertTrue(view.<Label>getControl("desclabel").getText().contains("扫描版"));

        // A saved config is opened by id as a modal, with a close callback that records what the
        // form returns.
        DynamicObject config = save("aicc_docparse_config", "servicenumber", "KINGDEE_DOCPARSE_SIMPLE");
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("aicc_docparse_config");
        parameter.setCustomParam("id", String.valueOf(config.getPkValue()));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        List<Object> heard = new ArrayList<>();
        parameter.setCloseCallBack(new CloseCallBack(new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                heard.add(e.getReturnData());
            }
        }, "docparse"));
        // The chooser form serves here only as the host whose children list receives the modal.
        BaseView parent = open("aicc_template_alert");
        parent.showForm(parameter);
        // The modal appears as the parent's first child.
        BaseView saved = parent.children.get(0);
        // The loaded config shows its stored service and that service's file types.
        assertEquals("KINGDEE_DOCPARSE_SIMPLE", saved.getModel().getValue("servicenumber"));
        assertTrue(saved.<Label>getControl("typelabel").getText().contains("xlsx"));
        saved.getModel().setValue("servicenumber", "KINGDEE_DOCPARSE_KDVISION_V1");
        // Saving the changed choice must succeed, and closing then hands the new service number to
        // the callback exactly once.
        assertTrue(saved.invokeOperation("save").isSuccess());
        saved.close();
        assertEquals(List.of("KINGDEE_DOCPARSE_KDVISION_V1"), heard);
    }

    @Test
    void modelTypeChooserOpensCustomAndRefusesMapiWithoutLicence() {
        BaseView chooser = open("aicc_template_alert");
        chooser.click("btnmapi");
        // Without a MAPI licence the button shows exactly one error message and opens no child.
        assertEquals(List.of("error:请先购买xxx许可。"), chooser.messages);
        assertTrue(chooser.children.isEmpty());

        chooser.click("btncustom");
        // The custom button opens the model creation dialog as a modal with modelType custommodel,
        // the param that AiccServiceTemplatePlugin compares against mapimodel.
        BaseView create = chooser.children.get(0);
        assertEquals("aicc_model_create_alert", create.getFormShowParameter().getFormId());
        assertEquals(ShowType.Modal, create.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals("custommodel", create.getFormShowParameter().getCustomParam("modelType"));
        // Data returned by the child reaches the chooser unchanged and closes the chooser too.
        create.returnDataToParent("{\"templateNo\":\"T1\"}");
        create.close();
        assertEquals("{\"templateNo\":\"T1\"}", chooser.returnData);
        assertTrue(chooser.closed);
    }

    @Test
    void migrationNoticeShowsTextAndPictureAndAnswers() {
        BaseView notice = open("aicc_redirect");
        // The notice text and picture are set as soon as the form opens.
        assertTrue(((String) notice.getModel().getValue("textareafield")).contains("Agent平台"));
        assertTrue(notice.<Image>getControl("imageap").getUrl().contains("migrate1x_"));
        // OK returns OK and cancel returns cancel. Both close the form, and cancel asks for no
        // confirmation.
        notice.click("btnok");
        assertEquals("OK", notice.returnData);
        assertTrue(notice.closed);

        BaseView cancelled = open("aicc_redirect");
        cancelled.click("btncancel");
        assertEquals("cancel", cancelled.returnData);
        assertTrue(cancelled.closed);
        assertNull(cancelled.confirmMessage);
    }
}
