/* Stand-in for the host platform: a list page (filter columns, row filters, rows read through its data provider), also used as a lookup. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.host.Conv;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Meta;
import kd.bos.host.Values;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * Opening fires registerListener, filterContainerInit, filterColumnSetFilter for each basedata
 * filter column (its choices), beforeCreateListDataProvider, the bind events, then reads the rows:
 * setFilter gets the filters of the chosen filter values, the provider reads what passes.
 */
public class ListView extends FormView {

    private final String entityId;
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final Map<String, List<Object>> filterValues = new LinkedHashMap<>();
    private final Map<String, List<String>> choices = new LinkedHashMap<>();
    private final IListModel listModel = defaultOrder -> { };
    private List<QFilter> lookupFilters = new ArrayList<>();
    private Consumer<List<Object>> onPick;
    private ListDataProvider provider;
    private DynamicObjectCollection rows;

    public ListView(String pageId, FormShowParameter param, JSONObject form, FormView parent) {
        super(pageId, param, form, parent);
        this.entityId = form.getString("entity");
    }

    /** Stand-in: makes this list a field's or filter's lookup, with fixed filters and what picking does. */
    public void setLookup(List<QFilter> filters, Consumer<List<Object>> onPick) {
        this.lookupFilters = new ArrayList<>(filters);
        this.onPick = onPick;
    }

    /** The stand-in reads rows in store order, so the default order setting changes nothing. */
    public IListModel getListModel() {
        return listModel;
    }

    /** The values chosen in the filter columns. */
    public ControlFilters getControlFilters() {
        ControlFilters filters = new ControlFilters();
        filterValues.forEach((field, values) -> {
            if (!values.isEmpty()) {
                filters.getFilters().put(field, new ControlFilter(new ArrayList<>(values)));
            }
        });
        return filters;
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    @Override
    protected void open() throws ReflectiveOperationException {
        build();
        fire(p -> p.registerListener(new EventObject(this)));
        for (String field : strings("filters")) {
            filterColumns.add(new CommonFilterColumn(field, this));
        }
        initFilterContainer();
        for (FilterColumn column : filterColumns) {
            String field = column.getFieldName();
            filterValues.put(field, new ArrayList<>(column.getDefaultValues()));
            String ref = refEntity(field);
            if (ref != null) {
                SetFilterEvent event = new SetFilterEvent(this, field, new ArrayList<>());
                fireList(p -> p.filterColumnSetFilter(event));
                List<QFilter> filters = new ArrayList<>(event.getQFilters());
                filters.addAll(event.getCustomQFilters());
                choices.put(field, records(ref, filters));
            }
        }
        BeforeCreateListDataProviderArgs create = new BeforeCreateListDataProviderArgs(this);
        fireList(p -> p.beforeCreateListDataProvider(create));
        provider = create.getListDataProvider() != null ? create.getListDataProvider() : new ListDataProvider();
        bind();
        reload();
    }

    private void initFilterContainer() {
        FilterContainerInitArgs init = new FilterContainerInitArgs(this, new ArrayList<>(filterColumns));
        fireList(p -> p.filterContainerInit(init));
    }

    /** Reads the rows again: setFilter, then the data provider. */
    @Override
    protected void refresh() {
        reload();
    }

    private void reload() {
        List<QFilter> filters = new ArrayList<>(lookupFilters);
        filterValues.forEach((field, values) -> {
            if (!values.isEmpty()) {
                List<Object> typed = new ArrayList<>();
                Class<?> type = valueType(field);
                values.forEach(v -> typed.add(Conv.to(type, v)));
                filters.add(new QFilter(field, "in", typed));
            }
        });
        SetFilterEvent event = new SetFilterEvent(this, null, filters);
        fireList(p -> p.setFilter(event));
        filters.addAll(event.getCustomQFilters());
        provider.setQuery(entityId, "id," + String.join(",", columns(entityId, strings("columns"))), filters);
        rows = provider.getData(0, Integer.MAX_VALUE);
    }

    /** The property of a filter field's first step in the listed entity, or null. */
    private IDataEntityProperty firstProperty(String field) {
        return EntityMetadataCache.getDataEntityType(entityId).getProperty(field.split("\\.")[0]);
    }

    private Class<?> valueType(String field) {
        IDataEntityProperty p = firstProperty(field);
        return p instanceof BasedataProp || field.endsWith(".id") ? Long.class : p == null ? null : p.getPropertyType();
    }

    /** The entity that a basedata filter field refers to, or null. */
    private String refEntity(String field) {
        IDataEntityProperty p = firstProperty(field);
        return p instanceof BasedataProp && !(p instanceof ItemClassProp) ? ((BasedataProp) p).getBaseEntityId() : null;
    }

    /** The shown columns, or the entity's number and name when none are given. */
    private static List<String> columns(String entity, List<String> given) {
        List<String> columns = new ArrayList<>();
        JSONObject fields = Meta.get(entity).getJSONObject("fields");
        for (String column : given.isEmpty() ? List.of("number", "name") : given) {
            if (!column.equals("id") && (!given.isEmpty() || fields != null && fields.containsKey(column))) {
                columns.add(column);
            }
        }
        return columns;
    }

    /** An entity's records that pass the filters, one "id [number name]" each. */
    private static List<String> records(String entity, List<QFilter> filters) {
        List<String> lines = new ArrayList<>();
        ListDataProvider reader = new ListDataProvider();
        reader.setQuery(entity, "id," + String.join(",", columns(entity, List.of())), filters);
        for (DynamicObject row : reader.getData(0, Integer.MAX_VALUE)) {
            lines.add(Values.format(row));
        }
        return lines;
    }

    /** Sets a filter column's values; the filter panel sets up again (filterContainerInit), then the rows are read. */
    public void setFilterValues(String field, List<Object> values) {
        if (!filterValues.containsKey(field)) {
            throw new IllegalArgumentException("No filter column " + field);
        }
        filterValues.put(field, values);
        initFilterContainer();
        reload();
    }

    /** Opens a filter field's lookup: filterContainerBeforeF7Select adds filters; picking sets the filter. */
    public void lookupFilter(String field) {
        String ref = refEntity(field);
        if (ref == null) {
            throw new IllegalArgumentException(field + " has no lookup");
        }
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, field);
        fireList(p -> p.filterContainerBeforeF7Select(event));
        Host.openLookup(ref, event.getCustomQFilters(), this, ids -> setFilterValues(field, ids));
    }

    /** Picks offered records: a lookup hands them to its opener, a list picker returns them, then it closes. */
    public void pick(List<Object> ids) {
        Set<Long> offered = new HashSet<>();
        rows.forEach(row -> offered.add(Conv.toLong(row.get("id"))));
        for (Object id : ids) {
            if (!offered.contains(Conv.toLong(id))) {
                throw new IllegalArgumentException(id + " is not offered");
            }
        }
        if (onPick != null) {
            close();
            onPick.accept(ids);
        } else if (param instanceof ListShowParameter && ((ListShowParameter) param).isLookUp()) {
            ListSelectedRowCollection picked = new ListSelectedRowCollection();
            ids.forEach(id -> picked.add(new ListSelectedRow(id)));
            returnDataToParent(picked);
            close();
        } else {
            throw new IllegalStateException(pageId + " is not a lookup");
        }
    }

    /** Prints the filter columns (values and choices) and the rows. */
    public void printList() {
        Host.print("LIST " + pageId + " " + entityId + " rows=" + rows.size());
        for (FilterColumn column : filterColumns) {
            List<ComboItem> items = ((CommonFilterColumn) column).getComboItems();
            Object offered = items != null ? items : choices.get(column.getFieldName());
            Host.print("FILTER " + column.getFieldName() + " = " + Values.format(filterValues.get(column.getFieldName()))
                    + (offered == null ? "" : " choices=" + offered));
        }
        for (DynamicObject row : rows) {
            StringBuilder line = new StringBuilder("ROW");
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                line.append(' ').append(p.getName()).append('=').append(Values.format(row.get(p.getName())));
            }
            Host.print(line.toString());
        }
    }
}
