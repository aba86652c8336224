/* Stand-in for the host platform: a bar series. */
package kd.bos.form.chart;

public class BarSeries extends Series {

    public BarSeries(String name) {
        super(name);
    }

    public void setData(Number[] data) {
        this.data = data.clone();
    }

    public void setBarWidth(String barWidth) {
        props.put("barWidth", barWidth);
    }

    public void setColor(String color) {
        props.put("color", color);
    }
}
