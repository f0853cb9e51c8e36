/*
 * Reports whether the sourcing app parameter "syncorderbyiscapi" is on, treating a never-saved
 * parameter set or any non-Boolean value as off.
 */
package kd.scm.sou.common.helper;

import java.util.Map;

import kd.scm.common.util.ParamUtil;

/**
 * 寻源单据与ERP订单同步设置
 */
public class SouERPOrderSyncHelper {

    /**
     * @return 采购寻源参数"syncorderbyiscapi"开启时为 true，未设置时为 false
     */
    public static boolean syncOrderByISCAPI() {
        Map<String, Object> param = ParamUtil.getSysCtrlParameter("SE7SAP7HR2N");
        return param != null && Boolean.TRUE.equals(param.get("syncorderbyiscapi"));
    }
}
