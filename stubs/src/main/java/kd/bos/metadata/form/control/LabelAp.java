/* Stand-in for the host platform: the layout of a label. */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {

    private boolean clickable;

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("clickable", clickable);
        return map;
    }

    @Override
    public Control buildRuntimeControl() {
        Label label = new Label();
        label.setKey(key);
        if (name != null) {
            label.setText(name.toString());
        }
        return label;
    }
}
