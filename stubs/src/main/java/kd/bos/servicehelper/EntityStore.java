// Stand-in of the business platform: the in-memory store that holds the saved bills of every entity,
// and the flat query over their header and entry rows.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class EntityStore {

    private static final Map<String, Map<Long, DynamicObject>> BILLS = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    /** Empties the store, for a host or test that starts over. */
    public static synchronized void clear() {
        BILLS.clear();
    }

    /** Stores copies; a new bill or entry row is given its id first. */
    public static synchronized Object[] save(DynamicObject[] bills) {
        Object[] pks = new Object[bills.length];
        for (int i = 0; i < bills.length; i++) {
            assignIds(bills[i]);
            BILLS.computeIfAbsent(bills[i].getDynamicObjectType().getName(), k -> new LinkedHashMap<>())
                    .put(bills[i].getLong("id"), copy(bills[i]));
            pks[i] = bills[i].getPkValue();
        }
        return pks;
    }

    private static void assignIds(DynamicObject object) {
        if (object.getLong("id") == 0) {
            object.set("id", IDS.incrementAndGet());
        }
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(EntityStore::assignIds);
            }
        }
    }

    /** Copies a bill with its entry rows; references to other entities stay shared. */
    static DynamicObject copy(DynamicObject object) {
        DynamicObject copy = new DynamicObject(object.getDynamicObjectType());
        object.getValues().forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                ((DynamicObjectCollection) value).forEach(row -> rows.add(copy(row)));
            } else {
                copy.set(name, value);
            }
        });
        return copy;
    }

    static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject bill = BILLS.getOrDefault(entity, Map.of()).get(pk == null ? null : Long.valueOf(pk.toString()));
        return bill == null ? null : copy(bill);
    }

    /** Copies of the whole bills where the header or any entry row matches every filter. */
    static synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject bill : BILLS.getOrDefault(entity, Map.of()).values()) {
            if (!rows(bill, entryKey(bill, List.of(), filters), filters).isEmpty()) {
                result.add(copy(bill));
            }
        }
        return result;
    }

    /**
     * One result per matching bill, or per matching entry row when an entry field is selected or
     * filtered. A selector "field alias" is read under its alias; a reference gives its id.
     */
    static synchronized List<Map<String, Object>> query(String entity, String selectors, QFilter[] filters,
            String orderBy, int top) {
        List<String[]> fields = new ArrayList<>();
        for (String selector : selectors.split(",")) {
            String[] parts = selector.trim().split("\\s+");
            fields.add(new String[]{parts[0], parts[parts.length - 1]});
        }
        List<String> names = new ArrayList<>();
        fields.forEach(field -> names.add(field[0]));
        List<Function<String, Object>> found = new ArrayList<>();
        for (DynamicObject bill : BILLS.getOrDefault(entity, Map.of()).values()) {
            found.addAll(rows(bill, entryKey(bill, names, filters), filters));
        }
        if (orderBy != null && !orderBy.isEmpty()) {
            Comparator<Function<String, Object>> order = null;
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                Comparator<Function<String, Object>> next = (a, b) -> QFilter.compareTo(a.apply(parts[0]), b.apply(parts[0]));
                next = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? next.reversed() : next;
                order = order == null ? next : order.thenComparing(next);
            }
            found.sort(order);
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Function<String, Object> row : found) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            Map<String, Object> values = new LinkedHashMap<>();
            fields.forEach(field -> values.put(field[1], row.apply(field[0])));
            result.add(values);
        }
        return result;
    }

    /** The entry whose fields are named, if any: the first name part that is an entry of the bill. */
    private static String entryKey(DynamicObject bill, List<String> names, QFilter[] filters) {
        List<String> all = new ArrayList<>(names);
        for (QFilter filter : filters) {
            if (filter != null) {
                all.addAll(filter.getProperties());
            }
        }
        for (String name : all) {
            int dot = name.indexOf('.');
            if (dot > 0 && bill.getValues().get(name.substring(0, dot)) instanceof DynamicObjectCollection) {
                return name.substring(0, dot);
            }
        }
        return null;
    }

    /** The header, or each entry row (an empty entry gives one row without entry values), that passes the filters. */
    private static List<Function<String, Object>> rows(DynamicObject bill, String entryKey, QFilter[] filters) {
        List<DynamicObject> entryRows = new ArrayList<>();
        if (entryKey != null) {
            entryRows.addAll(bill.getDynamicObjectCollection(entryKey));
        }
        if (entryRows.isEmpty()) {
            entryRows.add(null);
        }
        List<Function<String, Object>> result = new ArrayList<>();
        for (DynamicObject entryRow : entryRows) {
            Function<String, Object> row = name -> {
                Object value = entryKey != null && name.startsWith(entryKey + ".")
                        ? (entryRow == null ? null : entryRow.get(name.substring(entryKey.length() + 1)))
                        : bill.get(name);
                return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            };
            boolean pass = true;
            for (QFilter filter : filters) {
                pass &= filter == null || filter.test(row);
            }
            if (pass) {
                result.add(row);
            }
        }
        return result;
    }
}
