/* Stand-in for the host platform: a filter column of a list (field name and default values). */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.mvc.list.ListView;

public class FilterColumn {

    private final String fieldName;

    private final ListView context;

    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName, ListView context) {
        this.fieldName = fieldName;
        this.context = context;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The list the column belongs to. */
    public ListView getContext() {
        return context;
    }

    /** One default value; null or "" means none. */
    public void setDefaultValue(String value) {
        defaultValues = new ArrayList<>();
        if (value != null && !value.isEmpty()) {
            defaultValues.add(value);
        }
    }

    public void setDefaultValues(Object... values) {
        defaultValues = new ArrayList<>(Arrays.asList(values));
    }

    public void setDefaultValues(List<Object> values) {
        defaultValues = new ArrayList<>(values);
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }
}
