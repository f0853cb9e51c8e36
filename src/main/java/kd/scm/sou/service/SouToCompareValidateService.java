/*
 * Checks whether material entries of one inquiry bill may be carried into a comparison bill.
 * effectiveInquiryEntry checks the inquiry header and entry statuses first. When those pass, it
 * looks up the comparison entries linked to the inquiry entries and returns validateCompareInfo's
 * result instead of its own. Findings are keyed by inquiry entry id in the result's entry map,
 * each with a status code and, for comparison matches, the comparison bill number.
 */
package kd.scm.sou.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.sou.common.entity.SouEntryValidateInfo;
import kd.scm.sou.common.entity.SouInquiryValidateInfo;
import kd.scm.sou.service.relation.SouInquiryRelationService;

/**
 * 生成比价单转入参数校验实现
 */
public class SouToCompareValidateService implements ISouToCompareValidateService {

    @Override
    public SouInquiryValidateInfo effectiveInquiryEntry(String inquiryNo, Set<Long> inquiryEntryIds, String type) {
        SouInquiryValidateInfo souInquiryValidateInfo = new SouInquiryValidateInfo();
        souInquiryValidateInfo.setSuccess(true);
        souInquiryValidateInfo.setType(type);
        Set<Long> inquiryIds = new HashSet<>(1);
        QFilter inquiryFilter = new QFilter("billno", "=", inquiryNo);
        inquiryFilter.and("materialentry.id", "in", inquiryEntryIds);
        // Returns one row per matching material entry, with the header id and bizstatus repeated
        // on each row.
        DynamicObjectCollection inquiryInfos = QueryServiceHelper.query("sou_inquiry", "id,bizstatus,"
                + "materialentry.id,materialentry.srcentryid,materialentry.entrybizstatus,materialentry.comparebillno", new QFilter[] { inquiryFilter });
        for (DynamicObject inquiryInfo : inquiryInfos) {
            inquiryIds.add(inquiryInfo.getLong("id"));
            // Header status A fails the whole check at once, records no entry details and sets the
            // inquiry number on the result.
            if ("A".equals(inquiryInfo.getString("bizstatus"))) {
                souInquiryValidateInfo.setInquiryNo(inquiryNo);
                souInquiryValidateInfo.setSuccess(false);
                return souInquiryValidateInfo;
            }

            // An entry not at status B is recorded with code B and fails the result, but the loop
            // goes on so every such entry is listed.
            if (!"B".equals(inquiryInfo.getString("materialentry.entrybizstatus"))) {
                SouEntryValidateInfo souEntryValidateInfo = souInquiryValidateInfo.getSouEntryValidateInfoMap()
                    .computeIfAbsent(inquiryInfo.getLong("materialentry.id"), k -> new SouEntryValidateInfo());
                souEntryValidateInfo.setStatus("B");
                souInquiryValidateInfo.setSuccess(false);
                continue;
            }

            // With type 4, the first entry at B sets success back to true and ends the loop, even
            // if earlier rows failed; later rows are not examined.
            if ("B".equals(inquiryInfo.getString("materialentry.entrybizstatus")) && "4".equals(type)) {
                souInquiryValidateInfo.setSuccess(true);
                break;
            }

        }

        // An empty query result also lands here. The returned object is built fresh by
        // validateCompareInfo, so entry details gathered above are dropped.
        if (souInquiryValidateInfo.getSuccess()) {
            SouInquiryRelationService service = new SouInquiryRelationService();
            //持有询价单分录ID的比价单
            Map<Long, Long> compareInquiryRelationMap = service.getInquiryQuoteRelationByInquiryEntryIds(inquiryIds, inquiryEntryIds);
            //校验比价单状态
            return validateCompareInfo(compareInquiryRelationMap, type);
        }
        return souInquiryValidateInfo;
    }

    /**
     * 验证比价单状态
     *
     * @param compareInquiryRelationMap ,type
     */
    @Override
    public SouInquiryValidateInfo validateCompareInfo(Map<Long, Long> compareInquiryRelationMap, String type) {
        SouInquiryValidateInfo souInquiryValidateInfo = new SouInquiryValidateInfo();
        Map<Long, SouEntryValidateInfo> souEntryValidateInfoMap = new HashMap<>();
        souInquiryValidateInfo.setSuccess(true);
        souInquiryValidateInfo.setType(type);
        if (!compareInquiryRelationMap.isEmpty()) {
            // 循环比价单获取分录对象
            Set<Long> inquiryEntryIds = new HashSet<>(compareInquiryRelationMap.values());
            Set<String> compareInquiryEntryIds = new HashSet<>(compareInquiryRelationMap.size());
            for (Long compareInquiryEntryId : compareInquiryRelationMap.keySet()) {
                compareInquiryEntryIds.add(compareInquiryEntryId.toString());
            }
            try (DataSet rows = QueryServiceHelper.queryDataSet(SouToCompareValidateService.class.getName(), "sou_compare",
                    "billno,billstatus,materialentry.srcentryid", new QFilter[] { new QFilter("materialentry.srcentryid", "in", compareInquiryEntryIds) }, null,
                    -1)) {
                for (Row row : rows) {
                    String billstatus = row.getString("billstatus");
                    Long srcentryid = row.getLong("materialentry.srcentryid");
                    // Removing the key from the caller's map means only the first row per source
                    // entry counts, and matched keys are gone from the caller's map afterwards.
                    Long inquiryEntryId = compareInquiryRelationMap.remove(srcentryid);
                    if (inquiryEntryId != null) {
                        inquiryEntryIds.remove(inquiryEntryId);
                        SouEntryValidateInfo souEntryValidateInfo;
                        // Comparison bills in status B or C block the entry with code A in the
                        // result; other statuses go to the side map with code C. Example: map
                        // {100→1, 101→2} and one row with source entry 100 in status C gives entry
                        // 1 code A and leaves {2} unmatched.
                        if ("C".equals(billstatus) || "B".equals(billstatus)) {
                            souEntryValidateInfo = souInquiryValidateInfo.getSouEntryValidateInfoMap().computeIfAbsent(inquiryEntryId,
                                    k -> new SouEntryValidateInfo());
                            souEntryValidateInfo.setStatus("A");
                        } else {
                            souEntryValidateInfo = souEntryValidateInfoMap.computeIfAbsent(inquiryEntryId, k -> new SouEntryValidateInfo());
                            souEntryValidateInfo.setStatus("C");
                        }
                        souEntryValidateInfo.setBillNo(row.getString("billno"));
                    }
                }
            }
            // Side-map entries are merged only when nothing blocked, or when type is 4 and some
            // entry stayed unmatched; in the example, type 4 merges them and other types return
            // only entry 1.
            if (souInquiryValidateInfo.getSouEntryValidateInfoMap().isEmpty() || (!inquiryEntryIds.isEmpty() && "4".equals(type))) {
                souInquiryValidateInfo.getSouEntryValidateInfoMap().putAll(souEntryValidateInfoMap);
                souInquiryValidateInfo.setSuccess(true);
            }
        }
        return souInquiryValidateInfo;
    }
}
