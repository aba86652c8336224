/* Stand-in for the host platform: one row of a data set, read by column name (any case) or index. */
package kd.bos.algo;

import java.util.Date;
import java.util.Map;

import kd.bos.host.Conv;

public class Row {

    private final Map<String, Integer> index;
    private final Object[] values;

    Row(Map<String, Integer> index, Object[] values) {
        this.index = index;
        this.values = values;
    }

    public Object get(int i) {
        return values[i];
    }

    public Object get(String name) {
        Integer i = index.get(name.toLowerCase());
        if (i == null) {
            throw new IllegalArgumentException("No column " + name + " in " + index.keySet());
        }
        return values[i];
    }

    public String getString(String name) {
        return Conv.toStr(get(name));
    }

    public String getString(int i) {
        return Conv.toStr(get(i));
    }

    public Long getLong(String name) {
        return Conv.toLong(get(name));
    }

    public Long getLong(int i) {
        return Conv.toLong(get(i));
    }

    public Integer getInteger(String name) {
        return Conv.toInt(get(name));
    }

    public Date getDate(String name) {
        return Conv.toDate(get(name));
    }
}
