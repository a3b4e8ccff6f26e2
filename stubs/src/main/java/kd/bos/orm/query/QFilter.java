// Stand-in for the host platform's query filter: a condition with and/or nests, evaluated by the runner's store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class QFilter implements Serializable {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();
    /** The property whose value the condition compares with (a filter of two properties, made by of). */
    private String rightProperty;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    /** A filter from an expression "left op right": right is ?, a number, a 'text' or a property. */
    public static QFilter of(String expression, Object... params) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\s*([\\w.]+)\\s*(>=|<=|<>|!=|=|>|<)\\s*(.+?)\\s*").matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter " + expression);
        }
        String right = m.group(3);
        if ("?".equals(right)) {
            return new QFilter(m.group(1), m.group(2), params[0]);
        }
        if (right.matches("-?\\d+(\\.\\d+)?") || right.matches("'.*'")) {
            return new QFilter(m.group(1), m.group(2), right.startsWith("'") ? right.substring(1, right.length() - 1) : new java.math.BigDecimal(right));
        }
        QFilter filter = new QFilter(m.group(1), m.group(2), null);
        filter.rightProperty = right;
        return filter;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null");
    }

    /**
     * A condition against the rows of a SQL subquery ("(select x from ...)"), run on the host's database: the property
     * compared with the values of the query's first column.
     */
    public static QFilter sqlExpress(String property, String cp, String sql) {
        String query = sql.trim();
        if (query.startsWith("(") && query.endsWith(")")) {
            query = query.substring(1, query.length() - 1);
        }
        List<Object> values = new ArrayList<>();
        try (java.sql.Statement statement = host.Sql.connection().createStatement();
             java.sql.ResultSet rows = statement.executeQuery(query)) {
            while (rows.next()) {
                values.add(host.Store.convert(rows.getObject(1)));
            }
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException("host database: " + e.getMessage(), e);
        }
        return new QFilter(property, cp, values);
    }

    /** The property holds the text anywhere in it. */
    public static QFilter like(String property, String text) {
        return new QFilter(property, "like", "%" + text + "%");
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

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        copy.rightProperty = rightProperty;
        for (Object[] nest : nests) {
            copy.nests.add(new Object[]{nest[0], ((QFilter) nest[1]).copy()});
        }
        return copy;
    }

    /** Every property the filter reads, nests included. */
    public List<String> properties() {
        List<String> list = new ArrayList<>();
        list.add(property);
        if (rightProperty != null) {
            list.add(rightProperty);
        }
        for (Object[] nest : nests) {
            list.addAll(((QFilter) nest[1]).properties());
        }
        return list;
    }

    /** Evaluates the filter, in order, with the given reader of property values. */
    public boolean test(Function<String, Object> reader) {
        boolean result = host.Compare.test(reader.apply(property), cp, rightProperty == null ? value : reader.apply(rightProperty), property);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(reader);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(" + property + " " + cp + " " + (rightProperty == null ? host.Json.text(value) : rightProperty) + ")");
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return text.toString();
    }
}
