/* Stand-in for the host platform: builds show parameters. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /** A list picker over the entity's records. */
    public static ListShowParameter createShowListForm(String entityId, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(entityId + "_list");
        parameter.setBillFormId(entityId);
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
