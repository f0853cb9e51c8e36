package kd.scm.sou.service;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.EntityStore;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Starts each test on an empty store, no row links, no app parameters and user 0, and builds bills.
 */
public abstract class StoreTestBase {

    @BeforeEach
    void resetPlatform() {
        EntityStore.clear();
        BFTrackerServiceHelper.clear();
        SystemParamServiceHelper.saveAppParameter("SE7SAP7HR2N", new HashMap<>());
        RequestContext.create(0L);
    }

    /** A new object of the entity with the given name/value pairs. */
    protected static DynamicObject obj(String entity, Object... pairs) {
        return fill(new DynamicObject(EntityMetadataCache.getDataEntityType(entity)), pairs);
    }

    /** Adds an entry row with the given name/value pairs. */
    protected static DynamicObject row(DynamicObject bill, String entryKey, Object... pairs) {
        return fill(bill.getDynamicObjectCollection(entryKey).addNew(), pairs);
    }

    /** Saves the objects, giving them and their rows ids. */
    protected static DynamicObject[] save(DynamicObject... objects) {
        SaveServiceHelper.save(objects);
        return objects;
    }

    /** Saves a base-data object with this number and returns it, for use as a reference. */
    protected static DynamicObject base(String entity, String number, Object... pairs) {
        return save(fill(obj(entity, "number", number), pairs))[0];
    }

    protected static void params(Map<String, Object> params) {
        SystemParamServiceHelper.saveAppParameter("SE7SAP7HR2N", params);
    }

    private static DynamicObject fill(DynamicObject object, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        return object;
    }
}
