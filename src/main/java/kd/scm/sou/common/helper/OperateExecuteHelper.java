package kd.scm.sou.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单据操作执行
 */
public class OperateExecuteHelper {

    /**
     * 后台保存单据，不校验权限
     *
     * @param entity 单据标识
     * @param bills 单据
     */
    public static void triggerSaveBackendIgnoreRights(String entity, DynamicObject[] bills) {
        SaveServiceHelper.save(bills);
    }
}
