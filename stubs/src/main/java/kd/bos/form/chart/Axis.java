/* Stand-in for the host platform: a chart axis. */
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Axis {

    private final String name;

    private final AxisType type;

    private final Map<String, Object> props = new LinkedHashMap<>();

    private List<String> categorys = new ArrayList<>();

    private Position position;

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public void setPropValue(String prop, Object value) {
        props.put(prop, value);
    }

    public void setCategorys(List<String> categorys) {
        this.categorys = categorys;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    @Override
    public String toString() {
        return name + ":" + type + (position == null ? "" : "@" + position) + (categorys.isEmpty() ? "" : " " + categorys) + (props.isEmpty() ? "" : " " + props);
    }
}
