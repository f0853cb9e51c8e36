package kd.scm.sou.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 采购寻源单据引入EAS工作流
 */
public interface ISouToEasService {

    /**
     * 按校验结果准备转换规则参数或启动合同工作流
     *
     * @param serviceCode 服务代码
     * @param verifyInfo {@link #verifyEASBill} 的结果
     * @param paras 工作流入参
     */
    Object toContractInfo(String serviceCode, Map<String, Object> verifyInfo, Object... paras);

    /**
     * 校验单据能否生成目标单据并取转换规则
     *
     * @return "succed"、"botp"，失败时还有 "title"、"message"
     */
    Map<String, Object> verifyEASBill(DynamicObject[] dynamicObjects, String billname, String entryKey,
            String targetBillType, String targetBillName);

    /**
     * 处理EAS任务回调
     *
     * @return 任务成功时的结果，否则为空串
     */
    String taskCallBack(Object returnData);
}
