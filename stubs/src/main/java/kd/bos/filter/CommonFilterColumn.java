/* Stand-in for the host platform: a filter column of the list's common filters, with its choices. */
package kd.bos.filter;

import java.util.List;

import kd.bos.form.field.ComboItem;
import kd.bos.mvc.list.ListView;

public class CommonFilterColumn extends FilterColumn {

    private List<ComboItem> comboItems;

    public CommonFilterColumn(String fieldName, ListView context) {
        super(fieldName, context);
    }

    /** The choices, or null while the column offers its field's own. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
