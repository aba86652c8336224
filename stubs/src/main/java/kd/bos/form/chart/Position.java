/* Stand-in for the host platform: where a chart axis sits. */
package kd.bos.form.chart;

public enum Position {
    left, right
}
