package kd.scm.sou.service.erp;

import java.util.Map;

/**
 * 更新寻源单据状态服务接口
 */
public interface ISouShelfERPOrderUpdateSyncService {

    /**
     * 按ERP订单的订货量变化更新寻源单据状态
     *
     * @param map "entitykey" 单据标识，"data" 分录ID - 订货量增量
     * @return "success"、"message"
     */
    Map<String, Object> updateSouStatus(Map<String, Object> map);
}
