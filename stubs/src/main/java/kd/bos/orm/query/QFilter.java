/* Stand-in for the host platform: a filter condition on a property path, combined with and/or. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

/**
 * A condition "property cp value" (or a plain expression made by of()), followed by conditions
 * joined with and/or, read from left to right: a.and(b).or(c) is ((a and b) or c).
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final String expression;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null);
    }

    private QFilter(String property, String cp, Object value, String expression) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.expression = expression;
    }

    /** A plain expression such as "1=1"; its "?" take the given parameters. */
    public static QFilter of(String expression, Object... params) {
        return new QFilter(null, null, params, expression);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"OR", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value, expression);
        for (Object[] nest : nests) {
            copy.nests.add(new Object[] {nest[0], ((QFilter) nest[1]).copy()});
        }
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The plain expression of a filter made by of(), else null. */
    public String getExpression() {
        return expression;
    }

    /** The joined conditions, each as {"AND" or "OR", QFilter}. */
    public List<Object[]> getNests() {
        return nests;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(expression != null ? expression : property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            s.insert(0, "(").append(") ").append(nest[0]).append(" (").append(nest[1]).append(")");
        }
        return s.toString();
    }
}
