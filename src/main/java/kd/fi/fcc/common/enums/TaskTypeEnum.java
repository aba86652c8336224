/*
 * Types of a checkout task (fcc_checkout_task.tasktype): 1 a task set that groups other tasks, 2 a
 * program task that a business system checks, 3 a manual task that its executor marks done.
 */
package kd.fi.fcc.common.enums;

/**
 * 任务类型
 */
public enum TaskTypeEnum {
    TASK_SET("1"),
    PROGRAM_TASK("2"),
    MANUAL_TASKS("3");

    private final String type;

    TaskTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
