/*
 * Holds TaskRunner, an immutable pair of a task and its instance that XfWebSocketTestRunner.run
 * takes as its only input and unpacks before connecting.
 */
package kd.ai.aicc.core;

import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Task;

/**
 * 任务执行
 */
public class Executor {

    /**
     * Carries a task and the instance that runs it.
     */
    public static class TaskRunner {
        private final Task task;
        private final Instance instance;

        public TaskRunner(Task task, Instance instance) {
            this.task = task;
            this.instance = instance;
        }

        public Task getTask() {
            return task;
        }

        public Instance getInstance() {
            return instance;
        }
    }
}
