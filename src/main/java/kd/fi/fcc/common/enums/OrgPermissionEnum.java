/*
 * Permission items that org permission checks name (PermissionServiceHelper.getAllPermOrgs).
 */
package kd.fi.fcc.common.enums;

/**
 * 组织权限项
 */
public enum OrgPermissionEnum {
    /** 查看 */
    VIEW("47150e89000000ac");

    private final String value;

    OrgPermissionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
