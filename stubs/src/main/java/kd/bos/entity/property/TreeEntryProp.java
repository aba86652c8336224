/* Stand-in for the host platform: tree entry, whose rows carry "pid" (the parent row id). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class TreeEntryProp extends EntryProp {

    public TreeEntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
