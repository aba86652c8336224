/* Stand-in for the host platform: the layout of a control, built at run time into a control. */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public abstract class ControlAp {

    protected String id;

    protected String key;

    protected LocaleString name;

    protected Style style;

    protected LocaleString width;

    protected LocaleString height;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    /** The layout as the client receives it. */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id == null ? key : id);
        map.put("key", key);
        map.put("type", getClass().getSimpleName());
        if (name != null) {
            map.put("name", name.toString());
        }
        if (width != null) {
            map.put("w", width.toString());
        }
        if (height != null) {
            map.put("h", height.toString());
        }
        if (style != null && style.getPadding() != null) {
            map.put("s", style.getPadding().createControl());
        }
        return map;
    }

    /** The control this layout shows, not yet on a page. */
    public abstract Control buildRuntimeControl();
}
