/* Stand-in for the host platform: the layout of a progress bar. */
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.metadata.form.ControlAp;

public class ProgressBarAp extends ControlAp {

    @Override
    public Control buildRuntimeControl() {
        ProgressBar bar = new ProgressBar();
        bar.setKey(key);
        return bar;
    }
}
