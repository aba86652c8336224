/* Stand-in for the host platform: value conversions shared by the data objects, queries and the store. */
package kd.bos.host;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Converts loosely typed values (ids as text, "1" for true, dates as text) to the type a field holds.
 */
public final class Conv {

    private Conv() {
    }

    /** The value as the given type; null stays null, type Object (or null) keeps the value. */
    public static Object to(Class<?> type, Object v) {
        if (v == null || type == null || type == Object.class) {
            return v;
        }
        if (type == String.class) {
            return toStr(v);
        } else if (type == Long.class) {
            return toLong(v);
        } else if (type == Integer.class) {
            return toInt(v);
        } else if (type == Boolean.class) {
            return toBool(v);
        } else if (type == BigDecimal.class) {
            return toDecimal(v);
        } else if (type == Date.class) {
            return toDate(v);
        }
        return v;
    }

    public static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public static Long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s).longValue();
    }

    public static Integer toInt(Object v) {
        Long l = toLong(v);
        return l == null ? null : l.intValue();
    }

    public static Boolean toBool(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim().toLowerCase();
        return "1".equals(s) || "true".equals(s) || "t".equals(s) || "y".equals(s) || "yes".equals(s);
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static Date toDate(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return v.getClass() == Date.class ? (Date) v : new Date(((Date) v).getTime());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof LocalDate) {
            v = ((LocalDate) v).atStartOfDay();
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        if (s.length() == 7) {
            s = s + "-01";
        }
        return toDate(s.length() == 10 ? LocalDate.parse(s) : LocalDateTime.parse(s.replace(' ', 'T')));
    }

    /** A filter value as a list: collections and arrays (also primitive ones) element by element. */
    public static List<Object> toList(Object v) {
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
            return list;
        }
        return Collections.singletonList(v);
    }
}
