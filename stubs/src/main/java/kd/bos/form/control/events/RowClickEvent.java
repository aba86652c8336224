/* Stand-in for the host platform: a grid row was clicked (source: the grid; the row is selected). */
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {

    public RowClickEvent(Object source) {
        super(source);
    }
}
