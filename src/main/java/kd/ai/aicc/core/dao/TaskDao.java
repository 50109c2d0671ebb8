/*
 * Issues new long task ids from the platform's id generator for aicc_task.
 */
package kd.ai.aicc.core.dao;

import kd.bos.db.DB;

public class TaskDao {

    public static long genTaskID() {
        return DB.genLongId("aicc_task");
    }
}
