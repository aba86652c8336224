/* Stand-in for the host platform: a property of a data entity type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {

    String getName();

    /** The store column, or null when the property is not stored. */
    String getAlias();

    Class<?> getPropertyType();

    /** The type that owns this property. */
    DynamicObjectType getParent();

    Object getValueFast(Object dataEntity);

    void setValueFast(Object dataEntity, Object value);
}
