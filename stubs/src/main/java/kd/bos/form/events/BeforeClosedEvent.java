/* Stand-in for the host platform: before a page closes; may cancel it. */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {

    private boolean cancel;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    /** The stand-in never asks about unsaved changes on closing, so these settings change nothing. */
    public void setSkipNoField(boolean skipNoField) {
    }

    public void setCheckDataChange(boolean checkDataChange) {
    }
}
