/* Stand-in for the host platform: a pie series (also used for lines through its "type" property). */
package kd.bos.form.chart;

public class PieSeries extends Series {

    public PieSeries(String name) {
        super(name);
    }

    public void setData(ItemValue[] data) {
        this.data = data.clone();
    }

    public void setRadius(String inner, String outer) {
        props.put("radius", inner + "," + outer);
    }

    public void setCenter(String x, String y) {
        props.put("center", x + "," + y);
    }
}
