package kd.scm.sou.service;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Description: 寻源单下推erp生成订单抽象类
 */
public abstract class AbstractSouToERPOrderService {

    /**
     * 数据下推生成ERP订单
     *
     * @param bills 操作数据
     * @param selectEntryIds 选中的分录
     * @param  botpNumber 转单规则编码
     * @return Map<String, Object>
     */
    protected abstract Map<String, Object> pushERPOrder(DynamicObject[] bills, Set<Long> selectEntryIds, String botpNumber);
}
