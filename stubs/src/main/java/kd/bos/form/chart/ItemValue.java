/* Stand-in for the host platform: one named value of a pie series. */
package kd.bos.form.chart;

public class ItemValue {

    private final String name;

    private final Number value;

    private final String color;

    public ItemValue(String name, Number value, String color) {
        this.name = name;
        this.value = value;
        this.color = color;
    }

    @Override
    public String toString() {
        return name + "=" + value + " " + color;
    }
}
