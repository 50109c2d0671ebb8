/*
 * Runs as a scheduled job that purges old task records. It reads a day count from the job
 * parameters, builds a creation-time filter and deletes every aicc_task record created before that
 * moment.
 */
package kd.ai.aicc.plugin.task;

import java.util.Calendar;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class AiccTaskSchedulePlugin extends AbstractTask {


    private String entity = "aicc_task";
    /**
     * 日志工具
     */
    private Log logger = LogFactory.getLog(AiccTaskSchedulePlugin.class);


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // The "day" parameter must be a numeric string. A missing or non-numeric value makes this
        // line throw, and nothing is deleted.
        int day = Integer.parseInt((String) map.get("day"));
        //day day ago,store data filter
        QFilter qFilter = createDaysAgoFilter(day);
        DeleteServiceHelper.delete(entity, new QFilter[]{qFilter});

        logger.info("clean task data,{} day ago success", day);
    }


    public QFilter createDaysAgoFilter(int day) {

        Calendar cal = Calendar.getInstance();
        // Whole days are subtracted from the current time, keeping the time of day. For example,
        // day 7 run at 10:00 deletes records created before 10:00 seven days earlier.
        cal.add(Calendar.DATE, -day);
        return new QFilter("createtime", "<", cal.getTime());
    }


}
