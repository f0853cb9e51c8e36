package kd.scm.sou.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scm.soucore.entity.SouEntryPairInfo;

/**
 * 报价单、询价单、比价单分录关系查询
 */
public interface ISouInquiryRelationService {

    /**
     * @return 报价单分录ID - 上游询价单分录
     */
    Map<Long, List<SouEntryPairInfo>> getQuoteInquiryRelation(Set<Long> quoteBillIDs, Set<Long> quoteEntryIds);

    /**
     * @return 询价单分录ID - 下游报价单分录
     */
    Map<Long, List<SouEntryPairInfo>> getInquiryAndQuoteRelation(Set<Long> quoteBillIDs, Set<Long> quoteEntryIds);

    /**
     * @return 报价单分录ID - 询价单分录ID
     */
    Map<Long, Long> getInquiryQuoteRelationByInquiryEntryIds(Set<Long> inquiryBillIDs, Set<Long> inquiryEntryIds);

    /**
     * @return 询价单分录ID - 比价单分录
     */
    Map<Long, List<SouEntryPairInfo>> getCompareInquiryRelation(Set<Long> souBillIDs, Set<Long> souEntryIds);

    /**
     * @param quoteEntryIdsCompareEntryIdsMap 报价单分录ID - 比价单分录ID
     * @return 询价单分录ID - 比价单分录ID
     */
    Map<Long, Long> getCompareInquiryRelationByQuoteEntryIds(Set<Long> quoteBillIDs,
                                                             Map<Long, Long> quoteEntryIdsCompareEntryIdsMap);

    /**
     * @return 报价单分录ID - 来源分录ID
     */
    Map<Long, String> getQuoteEntryIdSourceEntryIdMap(Set<Long> quoteEntryIds);
}
