/*
 * Values of a task row's isdelay flag: whether the task ended, or is still open, after its
 * planned end time (WorkBenchFormUtils.checkIsDelay).
 */
package kd.fi.fcc.common.enums;

/**
 * 延期状态
 */
public enum DelayStatusEnum {
    NORMAL("0"),
    DELAY("1");

    private final String type;

    DelayStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
