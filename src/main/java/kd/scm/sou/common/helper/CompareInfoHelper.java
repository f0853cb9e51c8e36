/*
 * Maps compare entry IDs to the inquiry entries they trace back to. It queries each compare
 * entry's source entry ID, which is the quote entry ID stored as text, builds a quote entry to
 * compare entry map, and hands that map to SouInquiryRelationService to get inquiry entry to
 * compare entry pairs.
 */
package kd.scm.sou.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.sou.service.relation.SouInquiryRelationService;

/**
 * 比价单关系查询
 */
public class CompareInfoHelper {

    /**
     * 经报价单分录找到比价单分录对应的询价单分录
     *
     * @param compareEntryIds 比价单分录ID
     * @return 询价单分录ID - 比价单分录ID
     */
    public static Map<Long, Long> getCompareInquiryRelation(Set<Long> compareEntryIds) {
        Map<Long, Long> quoteToCompareEntryIds = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("sou_compare", "materialentry.id,materialentry.srcentryid",
                new QFilter[] {new QFilter("materialentry.id", "in", compareEntryIds)})) {
            // 来源分录ID即报价单分录ID，以文本存放
            String srcEntryId = row.getString("materialentry.srcentryid");
            // Blank sources are skipped and non-numeric text throws NumberFormatException; source
            // "123" on entry 456 gives {123: 456}, and two compare entries with the same source
            // keep only the last one read.
            if (StringUtils.isNotBlank(srcEntryId)) {
                quoteToCompareEntryIds.put(Long.parseLong(srcEntryId), row.getLong("materialentry.id"));
            }
        }
        // An empty quote bill ID set is passed along with the map.
        return new SouInquiryRelationService().getCompareInquiryRelationByQuoteEntryIds(new HashSet<>(),
                quoteToCompareEntryIds);
    }
}
