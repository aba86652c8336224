/* Stand-in for the host platform: the rows of a query, read once from the front (copy() reads them again). */
package kd.bos.algo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final String[] names;
    private final List<Object[]> rows;
    private final Map<String, Integer> index = new HashMap<>();
    private int next;

    public DataSet(String[] names, List<Object[]> rows) {
        this.names = names;
        this.rows = rows;
        for (int i = names.length - 1; i >= 0; i--) {
            index.put(names[i].toLowerCase(), i);
        }
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new Row(index, rows.get(next++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /** A data set of the rows not read yet; this one stays as it is. */
    public DataSet copy() {
        return new DataSet(names, rows.subList(next, rows.size()));
    }

    /** The number of rows (not read yet) with a value in that column, or of distinct values. */
    public int count(String field, boolean distinct) {
        Set<Object> seen = new HashSet<>();
        int n = 0;
        for (Object[] row : rows.subList(next, rows.size())) {
            Object v = row[index.get(field.toLowerCase())];
            if (v != null && (!distinct || seen.add(v))) {
                n++;
            }
        }
        return n;
    }

    /** The column names. */
    public String[] getColumnNames() {
        return names;
    }

    @Override
    public void close() {
    }
}
