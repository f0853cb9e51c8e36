package kd.sdk.scm.sou.extpoint;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 扩展点：竞价定标单生成ERP订单时调整订单单头
 */
public interface ISouBidBillToEasXKOrder {

    /**
     * 调整订单单头字段，这些字段决定拆单
     *
     * @param headMap 订单单头字段
     * @param bill 竞价定标单
     */
    void dealHead(Map<String, Object> headMap, DynamicObject bill);
}
