// Stand-in of the business platform: flat queries over the entity store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectors, QFilter[] filters) {
        return query(entity, selectors, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectors, QFilter[] filters, String orderBy) {
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entity));
        for (Map<String, Object> values : EntityStore.query(entity, selectors, filters, orderBy, -1)) {
            DynamicObject row = result.addNew();
            values.forEach(row::set);
        }
        return result;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectors, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, selectors, filters, orderBy, -1);
    }

    /**
     * The stub ignores algoKey, while the platform's version passes it on to the DataSet it
     * builds.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectors, QFilter[] filters, String orderBy,
            int top) {
        List<Row> rows = new ArrayList<>();
        EntityStore.query(entity, selectors, filters, orderBy, top).forEach(values -> rows.add(new Row(values)));
        return new DataSet(rows);
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        EntityStore.query(entity, "id", filters, orderBy, top).forEach(values -> {
            if (!pks.contains(values.get("id"))) {
                pks.add(values.get("id"));
            }
        });
        return pks;
    }
}
