// Example that plays the host and the user: a new model service from a template, saved and tested against the stub model endpoint.
package example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import remote.ModelEndpointStub;

public class AiccExample {

    static DynamicObject save(String entity, String... values) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            record.set(values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    public static void main(String[] args) throws Exception {
        save("aicc_llm", "number", "OPENAI_CHAT", "modeltype", "LLM",
                "testparams", "{\"model\":\"deepseek-v3\",\"messages\":[{\"role\":\"user\",\"content\":\"你好\"}]}");
        DynamicObject template = save("aicc_service_template", "billno", "TPL_DEMO", "modeltype", "LLM", "context", "32k",
                "modelname", "deepseek-v3", "model", "deepseek-v3", "authtype", "OAUTHTOKEN");
        template.set("basellm", BusinessDataServiceHelper.load("aicc_llm", "", null)[0]);
        SaveServiceHelper.save(new DynamicObject[]{template});

        try (ModelEndpointStub endpoint = new ModelEndpointStub("demo-key")) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("aicc_service");
            BaseView list = BaseView.open(parameter);
            System.out.println("Model service list opened; sync shown: " + list.isVisible("syncservice"));

            list.clickItem("tblnew");
            BaseView chooser = list.children.get(0);
            System.out.println("New: " + chooser.getFormShowParameter().getFormId());
            chooser.click("btncustom");
            BaseView create = chooser.children.get(0);
            System.out.println("Custom: " + create.getFormShowParameter().getFormId());
            create.getModel().setValue("template", template.getPkValue());
            create.click("btnok");

            BaseView bill = list.children.get(list.children.size() - 1);
            System.out.println("Service bill: number " + bill.getModel().getValue("number") + ", name " + bill.getModel().getValue("name")
                    + ", context " + bill.getModel().getValue("contexttoken") + ", QPS " + bill.getModel().getValue("maxparallel"));
            bill.getModel().setValue("modelurl", endpoint.url("/v1/chat/completions"), 0);
            bill.getModel().setValue("apikey", "demo-key", 0);
            System.out.println("Saved: " + bill.invokeOperation("save").isSuccess() + ", id " + bill.getModel().getValue("id"));

            bill.selectEntryRows("entryentity", 0);
            bill.invokeOperation("connecttest");
            System.out.println("Connection test: " + bill.messages);
        }
    }
}
