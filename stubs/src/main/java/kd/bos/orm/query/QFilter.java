// Stand-in of the business platform: a query condition, tested in memory against the entity store.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.algo.DataSet;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** Only the always-true expression "1=1" is understood. */
    public static QFilter of(String expression, Object... params) {
        if (!"1=1".equals(expression.replace(" ", ""))) {
            throw new UnsupportedOperationException("QFilter.of: " + expression);
        }
        return new QFilter("1", "=", 1);
    }

    /** The sub-select runs on the SQL database; the property must be in its first column. */
    public static QFilter sqlExpress(String property, String cp, String sql) {
        List<Object> values = new ArrayList<>();
        try (DataSet dataSet = DB.queryDataSet(QFilter.class.getName(), DBRoute.of("sys"), sql)) {
            for (Row row : dataSet) {
                values.add(row.get(0));
            }
        }
        return new QFilter(property, cp, values);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    /** Every property name in this filter and its nested ones. */
    public List<String> getProperties() {
        List<String> properties = new ArrayList<>();
        if (!"1".equals(property)) {
            properties.add(property);
        }
        for (Object[] nest : nests) {
            properties.addAll(((QFilter) nest[1]).getProperties());
        }
        return properties;
    }

    /** Tests this filter with property values read from the resolver, left to right. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = "1".equals(property) || compare(resolver.apply(property));
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(resolver);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean compare(Object fieldValue) {
        // Only four compare types are handled in this stub; others that the platform's QFilter
        // accepts, such as ">=", "!=" or "like", throw UnsupportedOperationException here.
        switch (cp) {
            case "=":
                return compareTo(fieldValue, value) == 0;
            case ">":
                return compareTo(fieldValue, value) > 0;
            case "<":
                return compareTo(fieldValue, value) < 0;
            case "in":
                Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
                return values.stream().anyMatch(item -> compareTo(fieldValue, item) == 0);
            default:
                throw new UnsupportedOperationException("QFilter compare type: " + cp);
        }
    }

    /** Compares as numbers where both sides are numeric, else as text; an unset field reads 0 or "". */
    public static int compareTo(Object left, Object right) {
        BigDecimal leftNumber = toNumber(left);
        BigDecimal rightNumber = toNumber(right);
        if (leftNumber != null && rightNumber != null) {
            return leftNumber.compareTo(rightNumber);
        }
        if (left == null && rightNumber != null) {
            return BigDecimal.ZERO.compareTo(rightNumber);
        }
        return String.valueOf(left == null ? "" : left).compareTo(String.valueOf(right == null ? "" : right));
    }

    private static BigDecimal toNumber(Object value) {
        if (value instanceof Number || value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(value.toString());
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        for (Object[] nest : nests) {
            text.insert(0, "(").append(' ').append(nest[0]).append(' ').append(nest[1]).append(')');
        }
        return text.toString();
    }
}
