/*
 * Statuses of a checkout task entry (taskentry.taskstatus, ftaskstatus) and of the workbench grid's
 * taskstatus and pretaskstatus: a not started, b in progress, c done, d failed, e warned.
 */
package kd.fi.fcc.common.enums;

/**
 * 任务状态
 */
public enum TaskStatusEnum {
    NOT_START("a"),
    DOING("b"),
    DONE("c"),
    FAILED("d"),
    WARN("e");

    private final String type;

    TaskStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
