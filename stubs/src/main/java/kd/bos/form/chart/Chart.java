/* Stand-in for the host platform: a chart control; its series and axes are kept in its state. */
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Chart extends Control {

    public void setShowTitle(boolean show) {
        getState().put("showTitle", show);
    }

    public void setShowLegend(boolean show) {
        getState().put("showLegend", show);
    }

    public void setShowTooltip(boolean show) {
        getState().put("showTooltip", show);
    }

    public void setLegendPropValue(String prop, Object value) {
        props("legend").put(prop, value);
    }

    public void addTooltip(String prop, Object value) {
        props("tooltip").put(prop, value);
    }

    public PieSeries createPieSeries(String name) {
        return add("series", new PieSeries(name));
    }

    /** Stand-in: the chart is drawn from its state, so refreshing only marks it drawn. */
    public void refresh() {
        getState().put("refreshed", true);
    }

    @SuppressWarnings("unchecked")
    protected <T> T add(String list, T item) {
        ((List<Object>) getState().computeIfAbsent(list, k -> new ArrayList<>())).add(item);
        return item;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> props(String name) {
        return (Map<String, Object>) getState().computeIfAbsent(name, k -> new LinkedHashMap<String, Object>());
    }
}
