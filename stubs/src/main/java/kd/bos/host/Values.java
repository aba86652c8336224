/* Stand-in for the host platform: the shell's typed values, and values as the shell shows them. */
package kd.bos.host;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Values {

    private Values() {
    }

    /**
     * A whole number is a Long, 1.5 a BigDecimal, true/false a Boolean, 2026-11-01 or
     * 2026-11-01T08:30:00 a Date, null null, [1,2] a list of Longs, "text" a String, else the text.
     */
    public static Object parse(String text) {
        if (text.equals("null")) {
            return null;
        } else if (text.equals("true") || text.equals("false")) {
            return Boolean.valueOf(text);
        } else if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            return text.substring(1, text.length() - 1);
        } else if (text.startsWith("[") && text.endsWith("]")) {
            List<Long> list = new ArrayList<>();
            for (String item : text.substring(1, text.length() - 1).split(",")) {
                if (!item.isBlank()) {
                    list.add(Long.valueOf(item.trim()));
                }
            }
            return list;
        } else if (text.matches("-?\\d+")) {
            return Long.valueOf(text);
        } else if (text.matches("-?\\d+\\.\\d+")) {
            return new BigDecimal(text);
        } else if (text.matches("\\d{4}-\\d{2}-\\d{2}(T\\d{2}:\\d{2}(:\\d{2})?)?")) {
            return Conv.toDate(text);
        }
        return text;
    }

    /** Several values: "none", a [..] list, or values separated by commas. */
    public static List<Object> parseList(String text) {
        List<Object> values = new ArrayList<>();
        if (text.startsWith("[")) {
            values.addAll((List<?>) parse(text));
        } else if (!text.equals("none")) {
            for (String item : text.split(",")) {
                values.add(parse(item.trim()));
            }
        }
        return values;
    }

    /** A record (or a query row) as its id with its number and name; dates without a time as days. */
    public static String format(Object v) {
        if (v == null) {
            return "null";
        } else if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            StringJoiner label = new StringJoiner(" ", "[", "]").setEmptyValue("");
            for (String name : new String[]{"number", "name"}) {
                if (d.getDataEntityType().getProperties().containsKey(name) && d.get(name) != null) {
                    label.add(String.valueOf(d.get(name)));
                }
            }
            boolean flat = d.getPkValue() == null && d.getDataEntityType().getProperties().containsKey("id");
            return (flat ? d.get("id") : d.getPkValue()) + label.toString();
        } else if (v instanceof DynamicObjectCollection) {
            List<Object> items = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                boolean mulBasedata = row.getDataEntityType().getProperties().containsKey("fbasedataid");
                items.add(mulBasedata ? row.get("fbasedataid_id") : row);
            }
            return format(items);
        } else if (v instanceof Date) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return time.endsWith(" 00:00:00") ? time.substring(0, 10) : time;
        } else if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        } else if (v instanceof Map) {
            StringJoiner items = new StringJoiner(", ", "{", "}");
            ((Map<?, ?>) v).forEach((k, value) -> items.add(k + "=" + format(value)));
            return items.toString();
        } else if (v instanceof Collection) {
            StringJoiner items = new StringJoiner(", ", "[", "]");
            ((Collection<?>) v).forEach(item -> items.add(format(item)));
            return items.toString();
        } else if (v instanceof Object[]) {
            return format(Arrays.asList((Object[]) v));
        } else if (v instanceof int[]) {
            return Arrays.toString((int[]) v);
        }
        return v.toString();
    }
}
