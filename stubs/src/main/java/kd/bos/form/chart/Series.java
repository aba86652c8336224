/* Stand-in for the host platform: a chart series (its name, data and display properties). */
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class Series {

    private final String name;

    protected Object[] data = new Object[0];

    protected final Map<String, Object> props = new LinkedHashMap<>();

    public Series(String name) {
        this.name = name;
    }

    public void setPropValue(String prop, Object value) {
        props.put(prop, value);
    }

    @Override
    public String toString() {
        Object shown = props.get("data") instanceof Object[] ? props.get("data") : data;
        Object label = props.get("label") instanceof Map ? ((Map<?, ?>) props.get("label")).get("formatter") : null;
        return name + (props.containsKey("type") ? " (" + props.get("type") + ")" : "") + " " + Arrays.toString((Object[]) shown)
            + (label != null ? " label=" + label.toString().replace("\n", "\\n") : "");
    }
}
