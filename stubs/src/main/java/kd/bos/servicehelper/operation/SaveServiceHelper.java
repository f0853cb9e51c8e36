// Stand-in of the business platform: saves bills into the entity store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.EntityStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] bills) {
        return EntityStore.save(bills);
    }
}
