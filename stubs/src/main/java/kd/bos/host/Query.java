/* Stand-in for the host platform: translates field lists, filters and orders on entities into SQL on the store. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * A path "a.b.c" walks entries (joined: one result row per entry row), multi-value fields (alone:
 * their record ids) and references (joined to the referenced entity's table); "x.id" and "x_id" are
 * the column of basedata x; an entry alone gives its row id.
 * In a filter, an entry that the selected fields do not join is tested with EXISTS, so a record
 * passes when one of its rows matches. Values always go as parameters.
 */
public final class Query {

    /** A resolved column: its SQL expression and the property it reads. */
    private static final class Col {
        final String expr;
        final DynamicProperty prop;
        final boolean id;

        Col(String expr, DynamicProperty prop, boolean id) {
            this.expr = expr;
            this.prop = prop;
            this.id = id;
        }
    }

    private final DynamicObjectType type;
    private final String alias;
    private final int[] counter;
    private final List<Object> params;
    private final Map<String, String> joined = new HashMap<>();
    private final StringBuilder joins = new StringBuilder();
    private final StringBuilder order = new StringBuilder();

    private Query(DynamicObjectType type, String alias, int[] counter, List<Object> params) {
        this.type = type;
        this.alias = alias;
        this.counter = counter;
        this.params = params;
    }

    private static Query of(String entity) {
        return new Query(EntityMetadataCache.getDataEntityType(entity), "t0", new int[] {1}, new ArrayList<>());
    }

    /** Flat rows of the fields ("a.b", "x as y"); with refs, basedata columns give records instead of ids. */
    public static DynamicObjectCollection rows(String entity, String fields, QFilter[] filters, String orderBy,
            int top, boolean refs) {
        List<String> names = new ArrayList<>();
        List<Col> cols = new ArrayList<>();
        DataSet ds = select(entity, fields, filters, orderBy, top, names, cols);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (int i = 0; i < names.size(); i++) {
            Col c = cols.get(i);
            if (!rowType.getProperties().containsKey(names.get(i))) {
                boolean ref = refs && !c.id && c.prop instanceof BasedataProp && !(c.prop instanceof ItemClassProp);
                rowType.addProperty(ref ? new BasedataProp(names.get(i), null, ((BasedataProp) c.prop).getBaseEntityId())
                        : new DynamicProperty(names.get(i), null, null));
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Row r : ds) {
            DynamicObject o = new DynamicObject(rowType);
            for (int i = 0; i < names.size(); i++) {
                rowType.getProperty(names.get(i)).setValueFast(o, r.get(i));
            }
            result.add(o);
        }
        return result;
    }

    /** Flat rows of the fields as a data set, columns named as the fields (or their aliases). */
    public static DataSet dataSet(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return select(entity, fields, filters, orderBy, top, new ArrayList<>(), new ArrayList<>());
    }

    /** The ids of the records that pass the filters, in order, at most top of them when top > 0. */
    public static List<Long> ids(String entity, QFilter[] filters, String orderBy, int top) {
        Query q = of(entity);
        String pk = q.alias + "." + q.type.getPrimaryKey().getAlias();
        String sql = q.sql(pk, filters, orderBy, 0);
        LinkedHashSet<Long> ids = new LinkedHashSet<>();
        for (Row r : Store.query(sql, q.params.toArray())) {
            if (top <= 0 || ids.size() < top) {
                ids.add(r.getLong(0));
            }
        }
        return new ArrayList<>(ids);
    }

    private static DataSet select(String entity, String fields, QFilter[] filters, String orderBy, int top,
            List<String> names, List<Col> cols) {
        Query q = of(entity);
        StringBuilder select = new StringBuilder();
        for (String field : fields.split(",")) {
            if (field.isBlank()) {
                continue;
            }
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            Col c = (Col) q.resolve(parts[0], null);
            String name = parts[parts.length - 1].trim();
            cols.add(c);
            names.add(name);
            select.append(select.length() == 0 ? "" : ", ").append(c.expr).append(" AS \"").append(name).append('"');
        }
        return Store.query(q.sql(select.toString(), filters, orderBy, top), q.params.toArray());
    }

    /** The statement; the order ends with the record and row ids so results are stable. */
    private String sql(String select, QFilter[] filters, String orderBy, int top) {
        if (type.getAlias() == null) {
            throw new IllegalArgumentException(type.getName() + " is not stored");
        }
        List<String> orders = new ArrayList<>();
        for (String o : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] t = o.trim().split("\\s+");
            if (!t[0].isEmpty()) {
                orders.add(((Col) resolve(t[0], null)).expr + (t.length > 1 && "desc".equalsIgnoreCase(t[1]) ? " DESC" : ""));
            }
        }
        List<String> wheres = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                wheres.add("(" + filter(f) + ")");
            }
        }
        orders.add(alias + "." + type.getPrimaryKey().getAlias());
        return "SELECT " + select + " FROM " + type.getAlias() + " " + alias + joins
                + (wheres.isEmpty() ? "" : " WHERE " + String.join(" AND ", wheres))
                + " ORDER BY " + String.join(", ", orders) + order + (top > 0 ? " LIMIT " + top : "");
    }

    private String filter(QFilter f) {
        String s;
        if (f.getExpression() != null) {
            s = f.getExpression();
            params.addAll(Arrays.asList((Object[]) f.getValue()));
        } else {
            s = (String) resolve(f.getProperty(), c -> condition(c, f.getCP(), f.getValue()));
        }
        for (Object[] nest : f.getNests()) {
            s = "(" + s + ") " + nest[0] + " (" + filter((QFilter) nest[1]) + ")";
        }
        return s;
    }

    private String condition(Col c, String cp, Object value) {
        String op = cp.trim().toLowerCase();
        Class<?> type = c.id || c.prop instanceof BasedataProp ? Long.class : c.prop.getPropertyType();
        switch (op) {
            case "=":
            case "!=":
            case "<>":
                if (value == null) {
                    return c.expr + ("=".equals(op) ? " IS NULL" : " IS NOT NULL");
                }
                op = "=".equals(op) ? "=" : "<>";
                break;
            case "<":
            case "<=":
            case ">":
            case ">=":
                break;
            case "like":
            case "not like":
                params.add(Conv.toStr(value));
                return c.expr + " " + op.toUpperCase() + " ?";
            case "in":
            case "not in":
                List<Object> values = Conv.toList(value);
                if (values.isEmpty()) {
                    return "in".equals(op) ? "1=0" : "1=1";
                }
                for (Object v : values) {
                    params.add(Conv.to(type, v));
                }
                return c.expr + " " + op.toUpperCase() + " (" + "?,".repeat(values.size() - 1) + "?)";
            default:
                throw new IllegalArgumentException("Unknown operator " + cp);
        }
        params.add(Conv.to(type, value));
        return c.expr + " " + op + " ?";
    }

    /** The column of a path, or with a condition maker the SQL condition on it. */
    private Object resolve(String path, Function<Col, String> cond) {
        String[] segs = path.trim().split("\\.");
        DynamicObjectType t = type;
        String a = alias;
        String key = "";
        for (int i = 0; i < segs.length; i++) {
            boolean last = i == segs.length - 1;
            DynamicProperty p = t.getProperty(segs[i]);
            boolean id = false;
            if (p == null && segs[i].endsWith("_id")) {
                p = t.getProperty(segs[i].substring(0, segs[i].length() - 3));
                id = p instanceof BasedataProp;
            }
            boolean through = p instanceof DynamicCollectionProperty || p instanceof BasedataProp && !id && !(p instanceof ItemClassProp);
            if (p == null || !last && !through) {
                throw new IllegalArgumentException("Cannot resolve " + path + " on " + type.getName());
            }
            key = key + "." + segs[i];
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                String on = "." + t.getPrimaryKey().getAlias() + " = " + a + "." + t.getPrimaryKey().getAlias();
                String to = joined.get(key);
                if (to == null && cond != null) {
                    Query sub = new Query(item, "t" + counter[0]++, counter, params);
                    String rest = last ? (p instanceof MulBasedataProp ? "fbasedataid" : item.getPrimaryKey().getName())
                            : String.join(".", Arrays.copyOfRange(segs, i + 1, segs.length));
                    String inner = (String) sub.resolve(rest, cond);
                    return "EXISTS (SELECT 1 FROM " + item.getAlias() + " " + sub.alias + sub.joins + " WHERE "
                            + sub.alias + on + " AND " + inner + ")";
                }
                if (to == null) {
                    to = join(key, item.getAlias(), on);
                    order.append(", ").append(to).append(item instanceof EntryType ? ".fseq, " + to + "." : ".")
                            .append(item.getPrimaryKey().getAlias());
                }
                t = item;
                a = to;
                if (last) {
                    p = p instanceof MulBasedataProp ? item.getProperty("fbasedataid") : item.getPrimaryKey();
                }
            } else if (!last) {
                if (i == segs.length - 2 && "id".equals(segs[i + 1])) {
                    return column(new Col(a + "." + p.getAlias(), p, true), cond);
                }
                DynamicObjectType ref = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
                String to = joined.get(key);
                a = to != null ? to : join(key, ref.getAlias(), "." + ref.getPrimaryKey().getAlias() + " = " + a + "." + p.getAlias());
                t = ref;
            }
            if (last) {
                return column(new Col(a + "." + p.getAlias(), p, id), cond);
            }
        }
        throw new IllegalArgumentException("Cannot resolve " + path);
    }

    private Object column(Col c, Function<Col, String> cond) {
        return cond == null ? c : cond.apply(c);
    }

    /** Adds a left join for a path and returns the table alias. */
    private String join(String key, String table, String on) {
        String to = "t" + counter[0]++;
        joined.put(key, to);
        joins.append(" LEFT JOIN ").append(table).append(" ").append(to).append(" ON ").append(to).append(on);
        return to;
    }
}
