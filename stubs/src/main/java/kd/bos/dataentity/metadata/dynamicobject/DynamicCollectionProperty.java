/* Stand-in for the host platform: a property whose value is a collection of rows (entries, multi-value fields). */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicCollectionProperty extends DynamicProperty {

    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, null, DynamicObjectCollection.class);
        this.itemType = itemType;
    }

    /** The type of the rows. */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    @Override
    public Object createValue(DynamicObject owner) {
        return new DynamicObjectCollection(itemType, owner);
    }

    @Override
    public void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).setLocalValue(getName(), value);
    }
}
