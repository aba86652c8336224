/*
 * Checkout cycles of a plan (fcc_checkout_plan.method). A day-end plan has flows on each day from
 * its start date and tasks timed by seconds of the day; a month-end plan has the flows of its month.
 */
package kd.fi.fcc.common.enums;

/**
 * 结账周期
 */
public enum CheckoutCycleEnum {
    DAY_END("day_end"),
    MONTH_END("month_end");

    private final String value;

    CheckoutCycleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
