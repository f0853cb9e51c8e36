package kd.scm.common.util;

import java.util.Map;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 应用参数工具
 */
public class ParamUtil {

    /**
     * @param appId 应用ID
     * @return 应用的系统控制参数，未保存过参数时为 null
     */
    public static Map<String, Object> getSysCtrlParameter(String appId) {
        return SystemParamServiceHelper.loadAppParameter(appId);
    }
}
