/*
 * Checks that the task schedule plugin deletes aicc_task records created more days ago than its
 * "day" parameter allows. With day set to 7, a task created 8 days back is removed and one created
 * 6 days back is kept, so the cut-off lies between the two.
 */
package kd.ai.aicc.plugin.task;

import static kd.ai.aicc.plugin.AiccFormsTest.save;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class AiccTaskSchedulePluginTest {

    @Test
    void removesTasksOlderThanTheDays() {
        // Milliseconds in a day: 24 × 3600 × 1000 = 86,400,000.
        long day = 24L * 3600 * 1000;
        DynamicObject old = save("aicc_task", "createtime", new Date(System.currentTimeMillis() - 8 * day));
        DynamicObject recent = save("aicc_task", "createtime", new Date(System.currentTimeMillis() - 6 * day));
        new AiccTaskSchedulePlugin().execute(RequestContext.get(), Map.of("day", "7"));
        assertNull(BusinessDataServiceHelper.loadSingle(old.getPkValue(), "aicc_task"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(recent.getPkValue(), "aicc_task"));
    }
}
