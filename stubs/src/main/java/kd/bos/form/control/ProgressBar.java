/* Stand-in for the host platform: a progress bar. */
package kd.bos.form.control;

public class ProgressBar extends Control {

    public void setPercent(int percent) {
        getState().put("percent", percent);
    }
}
