/* Stand-in for the host platform: a property of a data entity type. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    /** The store column, or null when the property is not stored. */
    String getAlias();

    Class<?> getPropertyType();

    Object getValueFast(Object dataEntity);

    void setValueFast(Object dataEntity, Object value);
}
