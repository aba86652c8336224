/* Stand-in for the host platform: the grid of a tree entry, with expanded and collapsed rows. */
package kd.bos.form.control;

import java.util.stream.IntStream;

public class TreeEntryGrid extends EntryGrid {

    public void setCollapse(boolean collapse) {
        getState().put("collapse", collapse);
        getState().remove("expanded");
        getState().remove("collapsed");
    }

    public void expand(int[] rows) {
        move(rows, "collapsed", "expanded");
    }

    public void collapse(int[] rows) {
        move(rows, "expanded", "collapsed");
    }

    /** The rows leave one list (dropped when empty) and join the other, so each row shows its last state. */
    private void move(int[] rows, String from, String to) {
        int[] left = IntStream.of(rows(from)).filter(r -> IntStream.of(rows).noneMatch(x -> x == r)).toArray();
        if (left.length == 0) {
            getState().remove(from);
        } else {
            getState().put(from, left);
        }
        getState().put(to, IntStream.concat(IntStream.of(rows(to)), IntStream.of(rows)).distinct().sorted().toArray());
    }
}
