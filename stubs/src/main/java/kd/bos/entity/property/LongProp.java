/* Stand-in for the host platform: long integer field. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {

    public LongProp(String name, String column) {
        super(name, column, Long.class);
    }
}
