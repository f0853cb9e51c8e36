package kd.scm.sou.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 构造采购订单服务
 */
public interface ISouPmOrdersWraper {

    /**
     * 按来源寻源单据分录填充采购订单
     *
     * @param orders 采购订单
     * @param paramMap "formId" 来源单据标识，"data" 来源分录ID的 JSON
     * @return 填充后的采购订单
     */
    List<DynamicObject> wrapPmOrdersBill(List<DynamicObject> orders, Map<String, String> paramMap);
}
