package kd.sdk.scm.sou.extpoint;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 扩展点：比价单生成ERP订单时调整订单行
 */
public interface ISouCompareToEasXKOrder {

    /**
     * 调整订单行字段
     *
     * @param entryMap 订单行字段
     * @param entry 比价单分录
     * @param bill 比价单
     */
    void dealEntry(Map<String, Object> entryMap, DynamicObject entry, DynamicObject bill);
}
