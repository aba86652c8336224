/* Stand-in for the host platform: the grid of a tree entry, with expanded and collapsed rows. */
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {

    public void setCollapse(boolean collapse) {
        getState().put("collapse", collapse);
        getState().remove("expanded");
        getState().remove("collapsed");
    }

    public void expand(int[] rows) {
        getState().put("expanded", rows.clone());
    }

    public void collapse(int[] rows) {
        getState().put("collapsed", rows.clone());
    }
}
