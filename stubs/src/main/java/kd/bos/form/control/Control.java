/* Stand-in for the host platform: a control of a page, found by key; its state lives in its page under the key. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.host.FormView;

public class Control {

    protected String key;

    protected IFormView view;

    private final Map<String, Object> ownState = new LinkedHashMap<>();

    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    /** The state shown for this control (visible, enabled, text, ...): its page's, or its own while it has none. */
    public Map<String, Object> getState() {
        return view instanceof FormView ? ((FormView) view).state(key) : ownState;
    }
}
