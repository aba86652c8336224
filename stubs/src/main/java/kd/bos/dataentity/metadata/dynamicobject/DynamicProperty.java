/* Stand-in for the host platform: a plain field of a type; values are converted to its property type. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.host.Conv;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String alias;
    private final Class<?> propertyType;
    private Object defValue;

    public DynamicProperty(String name, String alias, Class<?> propertyType) {
        this.name = name;
        this.alias = alias;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = Conv.to(propertyType, defValue);
    }

    /** The value a new record starts with: the default value, else the empty value. */
    public Object createValue(DynamicObject owner) {
        return defValue != null ? defValue : emptyValue();
    }

    /** Zero for numbers, false for flags, else null. */
    public Object emptyValue() {
        if (propertyType == Integer.class) {
            return 0;
        } else if (propertyType == Long.class) {
            return 0L;
        } else if (propertyType == BigDecimal.class) {
            return BigDecimal.ZERO;
        } else if (propertyType == Boolean.class) {
            return Boolean.FALSE;
        }
        return null;
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        return ((DynamicObject) dataEntity).getLocalValue(name);
    }

    @Override
    public void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).setLocalValue(name, Conv.to(propertyType, value));
    }

    @Override
    public String toString() {
        return name;
    }
}
