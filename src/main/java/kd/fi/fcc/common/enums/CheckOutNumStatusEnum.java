/*
 * The task counters of a checkout flow detail that move with its tasks' outcomes; each value is
 * the counter's field name (column "f" + name in the flow's table).
 */
package kd.fi.fcc.common.enums;

/**
 * 结账流程任务计数
 */
public enum CheckOutNumStatusEnum {
    SUCCESS_NUM("successnum"),
    FAIL_NUM("failednum"),
    WARN_NUM("warnnum");

    private final String value;

    CheckOutNumStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
