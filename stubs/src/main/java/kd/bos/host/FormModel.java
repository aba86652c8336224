/* Stand-in for the host platform: a page's model, its record with entries, current rows and change events. */
package kd.bos.host;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Every field is found by name in the header, an entry or a sub-entry. An entry field without a
 * row index means its entry's current row; a sub-entry's rows are those of its parent entry's
 * current row. A basedata field takes a record or its id (the record is loaded when read).
 */
public class FormModel implements IDataModel {

    private final FormView view;
    private final MainEntityType type;
    /** field or entry name -> the entry holding it ("" for the header). */
    private final Map<String, String> owners = new HashMap<>();
    /** field name -> the first entry holding it, for names also on the header (like "id"). */
    private final Map<String, String> entryOwners = new HashMap<>();
    private final Map<String, IDataEntityProperty> props = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject data;
    private int initLevel;

    public FormModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        index(type, "");
    }

    /** Direct properties first, so a header field wins over an entry field of the same name. */
    private void index(DynamicObjectType owner, String entry) {
        for (IDataEntityProperty p : owner.getProperties()) {
            props.putIfAbsent(p.getName(), p);
            owners.putIfAbsent(p.getName(), entry);
            if (!entry.isEmpty()) {
                entryOwners.putIfAbsent(p.getName(), entry);
            }
        }
        for (IDataEntityProperty p : owner.getProperties()) {
            if (p instanceof EntryProp) {
                index(((EntryProp) p).getItemType(), p.getName());
            }
        }
    }

    /** Stand-in: starts a new record (fields at their defaults, createtime at now and creator the current user, as the platform fills them). */
    public void createNew() {
        DynamicObject record = new DynamicObject(type);
        if (type.getProperty("createtime") != null) {
            record.set("createtime", new Date());
        }
        if (type.getProperty("creator") != null) {
            record.set("creator", RequestContext.get().getCurrUserId());
        }
        setData(record);
    }

    /** Stand-in: shows a loaded record. */
    public void setData(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    /** The entry that holds a field ("" for the header, null when unknown). */
    public String ownerOf(String name) {
        return owners.get(baseName(name));
    }

    /** Stand-in: a given row (not -1) of an entry field becomes its entry's current row, as the user's click does. */
    public void chooseRow(String name, int rowIndex) {
        String entry = ownerOf(name);
        if (rowIndex >= 0 && entry != null && !entry.isEmpty()) {
            setEntryCurrentRowIndex(entry, rowIndex);
        }
    }

    private String baseName(String name) {
        String base = name.split("\\.")[0];
        return !owners.containsKey(base) && base.endsWith("_id") ? base.substring(0, base.length() - 3) : base;
    }

    /**
     * The record or row that holds the field (row -1: the current row), or null for a missing row.
     * With a row index, a name on both the header and an entry (like "id") is the entry's.
     */
    public DynamicObject holder(String name, int rowIndex) {
        String entry = ownerOf(name);
        if (entry == null) {
            throw new IllegalArgumentException("No field " + name + " in " + type.getName());
        }
        if (entry.isEmpty() && rowIndex >= 0) {
            entry = entryOwners.getOrDefault(baseName(name), "");
        }
        if (entry.isEmpty()) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int row = rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex;
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return props.get(baseName(name));
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        DynamicObject holder = holder(name, rowIndex);
        return holder == null ? null : holder.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        DynamicObject holder = holder(name, rowIndex);
        if (holder == null) {
            throw new IllegalArgumentException("No row " + rowIndex + " for field " + name);
        }
        IDataEntityProperty prop = getProperty(name);
        String field = prop instanceof BasedataProp ? prop.getName() : name;
        Object oldValue;
        Object newValue;
        if (prop instanceof MulBasedataProp && !(value instanceof DynamicObjectCollection)) {
            oldValue = null;
            DynamicObjectCollection rows = holder.getDynamicObjectCollection(field);
            rows.clear();
            for (Object id : Conv.toList(value)) {
                if (id != null) {
                    rows.addNew().set("fbasedataid", id);
                }
            }
            newValue = rows;
        } else {
            oldValue = holder.get(field);
            holder.set(field, value);
            newValue = holder.get(field);
        }
        if (initLevel == 0 && !same(oldValue, newValue)) {
            int row = rowIndex >= 0 ? rowIndex : ownerOf(name).isEmpty() ? 0 : getEntryCurrentRowIndex(ownerOf(name));
            ChangeData change = new ChangeData(row, oldValue, newValue);
            PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[]{change});
            view.fire(p -> p.propertyChanged(args));
        }
    }

    @SuppressWarnings("unchecked")
    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof Comparable && b != null && a.getClass() == b.getClass()) {
            return ((Comparable<Object>) a).compareTo(b) == 0;
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = owners.get(entryKey);
        if (parent == null || !(props.get(entryKey) instanceof EntryProp)) {
            throw new IllegalArgumentException("No entry " + entryKey + " in " + type.getName());
        }
        if (parent.isEmpty()) {
            return data.getDynamicObjectCollection(entryKey);
        }
        DynamicObjectCollection parentRows = getEntryEntity(parent);
        int row = getEntryCurrentRowIndex(parent);
        DynamicObject holder = row >= 0 ? parentRows.get(row)
                : new DynamicObject(((EntryProp) props.get(parent)).getItemType());
        return holder.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return getEntryEntity(entryKey).get(rowIndex);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /** The chosen row while it exists, else the first row, else -1. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryEntity(entryKey).size();
        Integer row = currentRows.get(entryKey);
        return row != null && row < size ? row : size > 0 ? 0 : -1;
    }

    /** Choosing another parent row also resets the current rows of its sub-entries. */
    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
        owners.forEach((name, owner) -> {
            if (owner.equals(entryKey) && props.get(name) instanceof EntryProp) {
                currentRows.remove(name);
            }
        });
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return addRows(entryKey, 1)[0];
    }

    /** Stand-in: adds rows (the last one becomes current) and fires afterAddRow once for them. */
    public int[] addRows(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            rows.addNew();
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i]);
        }
        setEntryCurrentRowIndex(entryKey, indexes[count - 1]);
        AfterAddRowEventArgs args = new AfterAddRowEventArgs((EntryProp) props.get(entryKey), added);
        view.fire(p -> p.afterAddRow(args));
        return indexes;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        view.state(entryKey).remove("selected");
    }

    /** The rows are the model's own collection, so there is nothing to copy back. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    /** The stand-in never asks about unsaved changes, so the flag is not kept. */
    @Override
    public void setDataChanged(boolean changed) {
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }
}
