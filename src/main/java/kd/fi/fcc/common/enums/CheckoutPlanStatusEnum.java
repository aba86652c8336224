/*
 * Statuses of a checkout plan (fcc_checkout_plan.planstatus): A saved, B released, E partly
 * released. Work happens on released and partly released plans only.
 */
package kd.fi.fcc.common.enums;

/**
 * 结账计划状态
 */
public enum CheckoutPlanStatusEnum {
    RELEASE("B"),
    PARTRELEASE("E");

    private final String type;

    CheckoutPlanStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
