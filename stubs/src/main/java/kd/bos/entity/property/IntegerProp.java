/* Stand-in for the host platform: integer field. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {

    public IntegerProp(String name, String column) {
        super(name, column, Integer.class);
    }
}
