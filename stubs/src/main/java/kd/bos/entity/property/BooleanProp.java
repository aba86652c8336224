/* Stand-in for the host platform: boolean field. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {

    public BooleanProp(String name, String column) {
        super(name, column, Boolean.class);
    }
}
