/* Stand-in for the host platform: the edit control of a model field. */
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    /** The field's property in the page's model. */
    public IDataEntityProperty getProperty() {
        return view.getModel().getProperty(key);
    }

    public void setMustInput(boolean mustInput) {
        getState().put("mustInput", mustInput);
    }
}
