package kd.scm.sou.service;

import java.util.Map;
import java.util.Set;

import kd.scm.sou.common.entity.SouInquiryValidateInfo;

/**
 * 生成比价单转入参数校验
 */
public interface ISouToCompareValidateService {

    /**
     * 校验询价单分录能否生成比价单
     *
     * @param inquiryNo 询价单号
     * @param inquiryEntryIds 询价单分录ID
     * @param type 校验类型
     * @return 校验结果
     */
    SouInquiryValidateInfo effectiveInquiryEntry(String inquiryNo, Set<Long> inquiryEntryIds, String type);

    /**
     * 校验已关联的比价单状态
     *
     * @param compareInquiryRelationMap 报价单分录ID - 询价单分录ID
     * @param type 校验类型
     * @return 校验结果
     */
    SouInquiryValidateInfo validateCompareInfo(Map<Long, Long> compareInquiryRelationMap, String type);
}
