/* Stand-in for the host platform: date and date-time field. */
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {

    public DateTimeProp(String name, String column) {
        super(name, column, Date.class);
    }
}
