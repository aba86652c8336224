/* Stand-in for the host platform: basedata field, a reference to a record of another entity (column = its id). */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Conv;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The value is the referenced record. It may be held as an id (loaded from the store or set by id);
 * the record is then loaded on first read.
 */
public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;

    public BasedataProp(String name, String column, String baseEntityId) {
        super(name, column, DynamicObject.class);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The entity of the record that this field references on the given row. */
    protected String getBaseEntityId(DynamicObject row) {
        return baseEntityId;
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        DynamicObject row = (DynamicObject) dataEntity;
        Object v = row.getLocalValue(getName());
        if (v == null || v instanceof DynamicObject) {
            return v;
        }
        String entity = getBaseEntityId(row);
        DynamicObject ref = entity == null || entity.isEmpty() ? null
                : BusinessDataServiceHelper.loadSingleFromCache(v, entity);
        if (ref != null) {
            row.setLocalValue(getName(), ref);
        }
        return ref;
    }

    @Override
    public void setValueFast(Object dataEntity, Object value) {
        Object v = value instanceof DynamicObject ? value : Conv.toLong(value);
        ((DynamicObject) dataEntity).setLocalValue(getName(), Long.valueOf(0L).equals(v) ? null : v);
    }

    /** The id of the referenced record, 0 when empty. */
    public Long getId(DynamicObject row) {
        Long id = Conv.toLong(row.getLocalValue(getName()));
        return id == null ? 0L : id;
    }
}
