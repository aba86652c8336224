/* Stand-in for the host platform: a list's filter panel is being set up. */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {

    private final FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(Object source, List<FilterColumn> columns) {
        super(source);
        this.filterContainerInitEvent = new FilterContainerInitEvent(columns);
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }

    /** The filter column of that field, or null. */
    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn column : filterContainerInitEvent.getCommonFilterColumns()) {
            if (column.getFieldName().equals(fieldName)) {
                return column;
            }
        }
        return null;
    }
}
