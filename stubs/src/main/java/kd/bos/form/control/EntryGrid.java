/* Stand-in for the host platform: the grid of an entry; selected rows, row clicks and hyperlinks. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public int[] getSelectRows() {
        return rows("selected").clone();
    }

    /** Selects the row, which also becomes the entry's current row. */
    public void selectRows(int row) {
        setSelectRows(new int[]{row});
    }

    /** Stand-in: the user's selection; the first selected row becomes the current row. */
    public void setSelectRows(int[] rows) {
        getState().put("selected", rows);
        if (rows.length > 0 && view != null && view.getModel() != null) {
            view.getModel().setEntryCurrentRowIndex(key, rows[0]);
        }
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    /** The rows kept in the state under that name, none when absent. */
    protected int[] rows(String name) {
        int[] rows = (int[]) getState().get(name);
        return rows == null ? new int[0] : rows;
    }
}
