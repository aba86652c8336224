/*
 * Helpers for field names of the checkout app's forms and entities.
 */
package kd.fi.fcc.common.constant;

/**
 * 字段名
 */
public class FCCField {

    /**
     * The property that holds a basedata field's id: "transferor" gives "transferor_id".
     */
    public static String id_(String field) {
        return field + "_id";
    }
}
