/* Stand-in for the host platform: basedata field whose entity id is the value of another field of the same row. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class ItemClassProp extends BasedataProp {

    private final String typePropName;

    public ItemClassProp(String name, String column, String typePropName) {
        super(name, column, null);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }

    @Override
    protected String getBaseEntityId(DynamicObject row) {
        return row.getString(typePropName);
    }
}
