/*
 * Handles the edit form for one embedding configuration. When data is bound, preset records get
 * status "C", while other records get status "A" and have their dimension field locked once any
 * base data references them. Before an operation, a Save sets status "C". Any operation is
 * rejected with a business exception if the number field contains a character in the range U+4E00
 * to U+9FA5.
 */
package kd.ai.aicc.plugin.model.embedding;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @description embeddingconfig plugin
 */
public class EmbeddingConfigPlugin extends AbstractBasePlugIn {

    // Embedding模型实例
    private String EMBEDDING_CONFIG_ENTITY_NAME = "aicc_embedding_config";

    public EmbeddingConfigPlugin() {
        super();
    }

    /**
     * Runs before the form displays its data, so the status and the dimension lock are applied on
     * every load.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 是否预置数据
        boolean preset = (boolean) this.getModel().getValue("preset");
        if (preset) {
            this.getModel().setValue("status", "C");
        } else {
            this.getModel().setValue("status", "A");
            // 检测是否已经被占用
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(EMBEDDING_CONFIG_ENTITY_NAME);
            // The entity type is taken from a freshly created empty object, which serves only to
            // describe the entity for the reference lookup.
            BasedataEntityType entityType = (BasedataEntityType) dynamicObject.getDataEntityType();
            // 获取id
            long id = (long) this.getModel().getValue("id");
            // 检查引用情况
            List<BaseDataRefenceKey> refList = BaseDataRefrenceHelper.getAllRefs(entityType, id);

            // 如果id不为空并且被引用 则锁死维度选项
            if (refList.size() > 0 && id != 0) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"dimension"});
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            // The status is set in the model before the save persists it. The Chinese-character
            // check below is outside this branch and applies to every operation, not just Save.
            this.getModel().setValue("status", "C");
        }
        // 判断是否包含中文
        String number = (String) this.getModel().getValue("number");
        if (StringUtils.isNotEmpty(number)) {
            if (containsChinese(number)) {
                throw new KDBizException(ResManager.loadKDString("编码不能包含中文", "EmbeddingConfigPlugin_0",
                        "ai-aicc-plugin"));
            }
        }
    }

    /**
     * Check if string contains Chinese characters
     */
    public static boolean containsChinese(String str) {
        String pattern = "[\u4e00-\u9fa5]";
        // String.matches must match the whole string, hence the leading and trailing ".*". For
        // example, "emb中" matches, while "emb-01", null and "" all return false.
        return str != null && !str.isEmpty() && str.matches(".*" + pattern + ".*");
    }


}
