/* Stand-in for the host platform: a record or entry row of a type, read and written by property name. */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.Conv;

/**
 * get("a.b") follows references (and the first row of a collection), get("x_id") gives the id of
 * basedata field x; a basedata value is the referenced record, loaded on first read.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            values.put(p.getName(), ((DynamicProperty) p).createValue(this));
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** The primary key value (0 for a record not saved yet), or null for types without one. */
    public Object getPkValue() {
        return type.getPrimaryKey() == null ? null : get(type.getPrimaryKey().getName());
    }

    /** The stored value as it is, without conversion or loading of references. */
    public Object getLocalValue(String name) {
        return values.get(name);
    }

    public void setLocalValue(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return p.getValueFast(this);
        }
        BasedataProp idOf = idProperty(name);
        if (idOf != null) {
            return idOf.getId(this);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicObject head = follow(name.substring(0, dot));
            return head == null ? null : head.get(name.substring(dot + 1));
        }
        throw new IllegalArgumentException("No property " + name + " in " + type.getName());
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            p.setValueFast(this, value);
            return;
        }
        BasedataProp idOf = idProperty(name);
        if (idOf != null) {
            idOf.setValueFast(this, Conv.toLong(value));
            return;
        }
        int dot = name.indexOf('.');
        DynamicObject head = dot > 0 ? follow(name.substring(0, dot)) : null;
        if (head == null) {
            throw new IllegalArgumentException("No property " + name + " in " + type.getName());
        }
        head.set(name.substring(dot + 1), value);
    }

    /** The basedata property x of a name "x_id", or null. */
    private BasedataProp idProperty(String name) {
        if (!name.endsWith("_id")) {
            return null;
        }
        DynamicProperty p = type.getProperty(name.substring(0, name.length() - 3));
        return p instanceof BasedataProp ? (BasedataProp) p : null;
    }

    private DynamicObject follow(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            v = rows.isEmpty() ? null : rows.get(0);
        }
        if (v != null && !(v instanceof DynamicObject)) {
            throw new IllegalArgumentException(name + " of " + type.getName() + " is not a reference");
        }
        return (DynamicObject) v;
    }

    public String getString(String name) {
        return Conv.toStr(get(name));
    }

    public long getLong(String name) {
        Long v = Conv.toLong(get(name));
        return v == null ? 0L : v;
    }

    public int getInt(String name) {
        Integer v = Conv.toInt(get(name));
        return v == null ? 0 : v;
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(Conv.toBool(get(name)));
    }

    public Date getDate(String name) {
        return Conv.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The values; references show as entity#id and collections as their size. */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(type.getName()).append('{');
        values.forEach((k, v) -> s.append(s.charAt(s.length() - 1) == '{' ? "" : ", ").append(k).append('=').append(
                v instanceof DynamicObject ? ((DynamicObject) v).type.getName() + "#" + ((DynamicObject) v).getPkValue()
                        : v instanceof DynamicObjectCollection ? ((DynamicObjectCollection) v).size() + " rows" : v));
        return s.append('}').toString();
    }
}
