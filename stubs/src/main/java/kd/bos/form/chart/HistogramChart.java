/* Stand-in for the host platform: a bar chart with axes. */
package kd.bos.form.chart;

public class HistogramChart extends Chart {

    public Axis createXAxis(String name, AxisType type) {
        return add("xAxis", new Axis(name, type));
    }

    public Axis createYAxis(String name, AxisType type) {
        return add("yAxis", new Axis(name, type));
    }

    public BarSeries createSeries(String name) {
        return add("series", new BarSeries(name));
    }
}
