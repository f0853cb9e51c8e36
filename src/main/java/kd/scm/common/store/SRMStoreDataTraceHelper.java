/*
 * Saves a batch of bills in one call by handing the whole array to SaveServiceHelper.save.
 */
package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单据数据保存
 */
public class SRMStoreDataTraceHelper {

    /**
     * 保存单据
     */
    public static void saveStoreData(DynamicObject[] bills) {
        SaveServiceHelper.save(bills);
    }
}
