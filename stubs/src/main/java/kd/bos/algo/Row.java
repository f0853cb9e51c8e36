// Stand-in of the business platform: one row of a DataSet, read by field name or alias.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    /** Names are matched without regard to case, as SQL column labels come back upper case. */
    public Object get(String name) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + values.keySet());
    }

    public Object get(int index) {
        return new ArrayList<>(values.values()).get(index);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || "".equals(value) ? null : new BigDecimal(value.toString());
    }

    /** Numeric text is read as a number; an empty value reads 0, as the platform's id fields do. */
    public Long getLong(String name) {
        BigDecimal value = getBigDecimal(name);
        return value == null ? 0L : value.longValue();
    }

    public Integer getInteger(String name) {
        BigDecimal value = getBigDecimal(name);
        return value == null ? 0 : value.intValue();
    }
}
