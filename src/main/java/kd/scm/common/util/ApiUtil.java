/*
 * Sends an order request to the "execute" method of the service registered as
 * isc/iscb/ErpOrderService through DispatchServiceHelper, and casts the reply to text.
 */
package kd.scm.common.util;

import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * ERP接口调用工具
 */
public class ApiUtil {

    /**
     * 发送寻源单据生成订单的请求
     *
     * @param param 请求参数，"action" 指明动作
     * @return ERP返回的文本
     */
    public static String souBidBillToOrder(Map<String, Object> param) {
        return (String) DispatchServiceHelper.invokeBizService("isc", "iscb", "ErpOrderService", "execute", param);
    }
}
