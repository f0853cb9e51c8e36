// Stand-in of the business platform: loads whole bills from the entity store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** The selectors are not needed here: whole bills with all their entry rows are loaded. */
    public static DynamicObject[] load(String entity, String selectors, QFilter[] filters) {
        return EntityStore.load(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = EntityStore.get(type.getName(), pk);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return EntityStore.get(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectors, QFilter[] filters) {
        DynamicObject[] bills = load(entity, selectors, filters);
        return bills.length == 0 ? null : bills[0];
    }
}
