/*
 * Guards deletion of embedding configurations from the list. Before a Delete runs, it loads each
 * selected row and cancels the whole operation if any row is preset; otherwise it writes status
 * "A" to every selected row in the database. After the Delete, rows whose primary keys failed
 * validation get status "C" written back, so the mark is undone for rows that were not removed.
 */
package kd.ai.aicc.plugin.model.embedding;

import java.util.HashSet;

import kd.ai.aicc.core.dao.EmbeddingConfigDao;
import kd.ai.aicc.core.domain.embedding.EmbeddingConfig;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * @description embeddingconfig list plugin
 */
public class EmbeddingConfigListPlugin extends AbstractListPlugin {

    public EmbeddingConfigListPlugin() {
        super();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if(args.getSource() instanceof Delete){
            ListSelectedRowCollection selectedRow = args.getListSelectedData();
            for(ListSelectedRow row:selectedRow){
                // The primary key is unboxed straight to long, so it must hold a Long value.
                long pkID = (long) row.getPrimaryKeyValue();
                EmbeddingConfig embeddingObject = EmbeddingConfigDao.getEmbeddingConfigById(pkID);
                int preset = embeddingObject.getPreset();
                // One preset row cancels the delete for every selected row, before any status
                // is changed.
                if(preset==1){
                    this.getView().showTipNotification(ResManager.loadKDString("只能删除非预置数据。","EmbeddingConfigListPlugin_0",
                            "ai-aicc-plugin"));
                    args.setCancel(true);
                    return;
                }
            }
            // Reached only when no selected row is preset. The status is written before the delete
            // executes, which is why afterDoOperation must reset the rows that fail validation.
            for(ListSelectedRow row:selectedRow){
                // 变更数据库中数据的状态
                EmbeddingConfigDao.updateEmbeddingConfigStatus((long) row.getPrimaryKeyValue(), "A");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if(afterDoOperationEventArgs.getSource() instanceof Delete){
            OperationResult result = afterDoOperationEventArgs.getOperationResult();
            // Only validation failures are reset here. Each error key is cast to Long before the
            // status update.
            HashSet<Object> errorPkIds = result.getValidateResult().getErrorPkIds();
            for(Object pkId:errorPkIds){
                EmbeddingConfigDao.updateEmbeddingConfigStatus((Long)pkId, "C");
            }
        }
    }
}
