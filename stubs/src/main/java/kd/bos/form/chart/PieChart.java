/* Stand-in for the host platform: a pie chart. */
package kd.bos.form.chart;

public class PieChart extends Chart {
}
