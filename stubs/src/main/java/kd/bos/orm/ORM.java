/* Stand-in for the host platform: object-relational helpers; here the generation of long ids. */
package kd.bos.orm;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(DynamicObjectType type, int count) {
        return Store.nextIds(count);
    }
}
