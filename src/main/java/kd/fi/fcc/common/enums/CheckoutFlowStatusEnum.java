/*
 * Statuses of a checkout flow detail (fcc_checkout_flow_detail.flowstatus). A flow starts
 * unconfirmed ("1"), is confirmed ("2", the flow list's confirm and canconfirm move it between the
 * two, which is why that list opens on "1" and "2") and is released ("3") with its plan; only
 * released flows are worked on and counted.
 */
package kd.fi.fcc.common.enums;

/**
 * 结账流程状态
 */
public enum CheckoutFlowStatusEnum {
    unconfirm("1"),
    release("3");

    private final String type;

    CheckoutFlowStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
