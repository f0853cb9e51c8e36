/*
 * Resolves row-level links between sourcing bills. It maps quote material entries back to the
 * inquiry entries they came from, maps inquiry entries forward to quote entries, and follows quote
 * entries on to compare-bill entries. Each lookup first reads the link fields stored on the
 * quote's material entry with a query, then asks BOTP row tracking only for the ids that query
 * left unresolved. The public methods are built on two private helpers, one tracing upward from
 * quotes and one tracing downward from inquiries. Nothing is shared between calls, and each
 * query's DataSet is closed by its try-with-resources block.
 */
package kd.scm.sou.service.relation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.sou.service.ISouInquiryRelationService;
import kd.scm.soucore.entity.SouEntryPairInfo;

public class SouInquiryRelationService implements ISouInquiryRelationService {

    /**
     * Keyed by quote entry id. Each list holds exactly one pair, because the helper returns at
     * most one pair per quote entry.
     */
    @Override
    public Map<Long, List<SouEntryPairInfo>> getQuoteInquiryRelation(Set<Long> quoteBillIDs, Set<Long> quoteEntryIds) {
        Map<Long, List<SouEntryPairInfo>> quoteInquiryEntryPairInfoMap = new HashMap<>();
        Map<Long, SouEntryPairInfo> linkUpMap = lookUpLinkFromQuote(quoteBillIDs, quoteEntryIds);
        linkUpMap.forEach((quoteEntryId, pairInfo) ->
                quoteInquiryEntryPairInfoMap.computeIfAbsent(quoteEntryId, k -> new ArrayList<>()).add(pairInfo));
        return quoteInquiryEntryPairInfoMap;
    }

    /**
     * Returns quote entry id to inquiry pair. The bill ids handed to BOTP come from the query rows
     * rather than from the quoteBillIDs parameter.
     */
    private Map<Long, SouEntryPairInfo> lookUpLinkFromQuote(Set<Long> quoteBillIDs, Set<Long> quoteEntryIds) {
        Map<Long, SouEntryPairInfo> result = new HashMap<>();
        // Records the bill of every quote row returned, including rows with no stored inquiry
        // link, so the BOTP fallback can be given bill ids for them.
        Map<Long, Long> entryToBillMap = new HashMap<>();

        // 先看询价单行关系Id是否存在，存在直接取
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sou_quote",
                "id,materialentry.id,materialentry.inquiryid,materialentry.inquiryentryid",
                new QFilter[]{new QFilter("materialentry.id", "in", quoteEntryIds)},
                null, -1)) {
            for (Row row : ds) {
                long billId = row.getLong("id");
                long quoteEntryId = row.getLong("materialentry.id");
                long inquiryId = row.getLong("materialentry.inquiryid");
                long inquiryEntryId = row.getLong("materialentry.inquiryentryid");
                entryToBillMap.put(quoteEntryId, billId);
                // A zero inquiry entry id counts as no stored link, so that row is left for the
                // BOTP fallback.
                if (inquiryEntryId != 0) {
                    SouEntryPairInfo pairInfo = new SouEntryPairInfo();
                    pairInfo.setTargetEntryId(quoteEntryId);
                    pairInfo.setSrcEntryId(inquiryEntryId);
                    pairInfo.setSrcBillId(inquiryId);
                    result.put(quoteEntryId, pairInfo);
                }
            }
        }

        // 没有再读botp行追踪
        Set<Long> missingEntryIds = new HashSet<>(quoteEntryIds);
        // Example: requested entries {1,2,3} with only 1 resolved by the query leaves {2,3} to be
        // traced through BOTP.
        missingEntryIds.removeAll(result.keySet());
        if (!missingEntryIds.isEmpty()) {
            // Entries the query never returned have no bill in entryToBillMap and map to null
            // here. They are dropped from the bill ids but still passed as entry ids.
            Set<Long> missingBillIds = missingEntryIds.stream()
                    .map(entryToBillMap::get)
                    .filter(Objects::nonNull).collect(Collectors.toSet());
            OperateOption option =  OperateOption.create();
            option.setVariableValue("botp_track_only_dirt_link", "true");
            List<BFRowLinkUpNode> linkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes("sou_quote",
                    "materialentry", missingBillIds.toArray(new Long[0]), missingEntryIds.toArray(new Long[0]), option);
            for (BFRowLinkUpNode linkUpNode : linkUpNodes) {
                // When a row has several source nodes, each put replaces the previous one, so only
                // the last node iterated is kept for that quote entry.
                linkUpNode.getSNodes().forEach((key, value) -> {
                    SouEntryPairInfo pairInfo = new SouEntryPairInfo();
                    pairInfo.setTargetEntryId(linkUpNode.getRowId().getEntryId());
                    pairInfo.setSrcEntryId(value.getRowId().getEntryId());
                    pairInfo.setSrcBillId(value.getRowId().getBillId());
                    result.put(linkUpNode.getRowId().getEntryId(), pairInfo);
                });
            }
        }
        return result;
    }

    /**
     * Returns quote entry id to inquiry entry id. Several quote entries may point at the same
     * inquiry entry, which keeps them as separate keys.
     */
    private Map<Long, Long> lookDownLinkFromInquiry(Set<Long> inquiryBillIDs, Set<Long> inquiryEntryIds) {
        Map<Long, Long> result = new HashMap<>();

        // 先从报价单上查询
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sou_quote",
                "materialentry.id,materialentry.inquiryentryid",
                new QFilter[]{new QFilter("materialentry.inquiryentryid", "in", inquiryEntryIds)},
                null, -1)) {
            for (Row row : ds) {
                result.put(row.getLong("materialentry.id"), row.getLong("materialentry.inquiryentryid"));
            }
        }

        // 未找到再从BOTP读关系
        Set<Long> foundInquiryEntryIds = new HashSet<>(result.values());
        Set<Long> missingInquiryEntryIds = new HashSet<>(inquiryEntryIds);
        missingInquiryEntryIds.removeAll(foundInquiryEntryIds);
        if (!missingInquiryEntryIds.isEmpty()) {
            TableDefine srcTableDefine = EntityMetadataCache.loadTableDefine("sou_inquiry", "materialentry");
            OperateOption option =  OperateOption.create();
            option.setVariableValue("botp_track_only_dirt_link", "true");
            List<BFRowLinkDownNode> linkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes("sou_inquiry",
                    "materialentry", inquiryBillIDs.toArray(new Long[0]), missingInquiryEntryIds.toArray(new Long[0]), option);
            for (BFRowLinkDownNode node : linkDownNodes) {
                node.getTNodes().forEach((key, value) -> {
                    // Only nodes whose own row belongs to the inquiry material entry table are
                    // used, which keeps the result pairs in the same shape as the query part.
                    if (Objects.equals(srcTableDefine.getTableId(), node.getRowId().getTableId())) {
                        // The downstream entry id becomes the key and the inquiry entry id the
                        // value, matching the orientation of the query results above.
                        result.put(key.getEntryId(), node.getRowId().getEntryId());
                    }
                });
            }
        }
        return result;
    }

    /**
     * Inverts the quote-to-inquiry relation so it is keyed by inquiry entry id. Example: quote
     * entries 11 and 12 both traced to inquiry entry 5 give {5: [5→11, 5→12]}, with each pair's
     * target being the quote entry.
     */
    @Override
    public Map<Long, List<SouEntryPairInfo>> getInquiryAndQuoteRelation(Set<Long> quoteBillIDs, Set<Long> quoteEntryIds) {
        Map<Long, List<SouEntryPairInfo>> quoteInquiryRelation = getQuoteInquiryRelation(quoteBillIDs, quoteEntryIds);
        Map<Long, List<SouEntryPairInfo>> quoteInquiryEntryPairInfoMap = new HashMap<>();
        quoteInquiryRelation.forEach((key, value) -> value.forEach(linkUpNode -> {
            List<SouEntryPairInfo> pairInfos = quoteInquiryEntryPairInfoMap.computeIfAbsent(linkUpNode.getSrcEntryId(),
                    k -> new ArrayList<>());
            SouEntryPairInfo pairInfo = new SouEntryPairInfo();
            pairInfo.setTargetEntryId(key);
            pairInfo.setSrcEntryId(linkUpNode.getSrcEntryId());
            pairInfo.setSrcBillId(linkUpNode.getSrcBillId());
            pairInfos.add(pairInfo);
        }));
        return quoteInquiryEntryPairInfoMap;
    }

    /**
     * The returned keys are quote entry ids and the values are inquiry entry ids, as produced by
     * lookDownLinkFromInquiry.
     */
    @Override
    public Map<Long, Long> getInquiryQuoteRelationByInquiryEntryIds(Set<Long> inquiryBillIDs, Set<Long> inquiryEntryIds) {
        return lookDownLinkFromInquiry(inquiryBillIDs, inquiryEntryIds);
    }

    /**
     * Makes two hops: from inquiry entries to quote entries, then to compare entries whose
     * srcentryid is one of those quote entries. The result is keyed by inquiry entry id.
     */
    @Override
    public Map<Long, List<SouEntryPairInfo>> getCompareInquiryRelation(Set<Long> souBillIDs, Set<Long> souEntryIds) {
        Map<Long, Long> quoteInquiryEntryPairInfoMap = getInquiryQuoteRelationByInquiryEntryIds(souBillIDs, souEntryIds);
        // The filter on srcentryid receives the quote entry ids as strings.
        Set<String> quoteEntryIds = quoteInquiryEntryPairInfoMap.keySet().stream().map(String::valueOf)
                .collect(Collectors.toSet());
        Map<Long, List<SouEntryPairInfo>> compareInquiryEntryPairInfoMap = new HashMap<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sou_compare",
                "materialentry.id,id,materialentry.negotiable,materialentry.srcentryid", new QFilter[]{
                        new QFilter("materialentry.srcentryid", "in", quoteEntryIds)
                }, null, -1)) {
            for (Row row : dataSet) {
                // A compare row whose source entry is not among the traced quote entries gives
                // null and is skipped. These pairs carry the target bill id rather than a source
                // bill id.
                Long souInquiryEntryId = quoteInquiryEntryPairInfoMap.get(row.getLong("materialentry.srcentryid"));
                if (souInquiryEntryId != null) {
                    List<SouEntryPairInfo> pairInfos = compareInquiryEntryPairInfoMap.computeIfAbsent(souInquiryEntryId, k -> new ArrayList<>());
                    SouEntryPairInfo pairInfo = new SouEntryPairInfo();
                    pairInfo.setSrcEntryId(souInquiryEntryId);
                    pairInfo.setTargetEntryId(row.getLong("materialentry.id"));
                    pairInfo.setTargetBillId(row.getLong("id"));
                    pairInfos.add(pairInfo);
                }
            }
        }
        return compareInquiryEntryPairInfoMap;
    }

    /**
     * Takes quote entry id to compare entry id and returns inquiry entry id to compare entry id.
     * If two quote entries trace to the same inquiry entry, the one iterated later overwrites the
     * earlier.
     */
    @Override
    public Map<Long, Long> getCompareInquiryRelationByQuoteEntryIds(Set<Long> quoteBillIDs,
                                                                    Map<Long, Long> quoteEntryIdsCompareEntryIdsMap) {
        Map<Long, Long> quoteInquiryEntryPairInfoMap = new HashMap<>();
        Set<Long> entryIds = quoteEntryIdsCompareEntryIdsMap.keySet();
        Map<Long, SouEntryPairInfo> linkUpMap = lookUpLinkFromQuote(quoteBillIDs, entryIds);
        linkUpMap.forEach((quoteEntryId, pairInfo) -> {
            Long compareEntryId = quoteEntryIdsCompareEntryIdsMap.get(quoteEntryId);
            if (compareEntryId != null) {
                quoteInquiryEntryPairInfoMap.put(pairInfo.getSrcEntryId(), compareEntryId);
            }
        });
        return quoteInquiryEntryPairInfoMap;
    }

    /**
     * Reads the stored srcentryid as a string with no BOTP fallback. Quote entries the query does
     * not return are absent from the map.
     */
    @Override
    public Map<Long, String> getQuoteEntryIdSourceEntryIdMap(Set<Long> quoteEntryIds) {
        Map<Long, String> resultMap = new HashMap<>();
        try (DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sou_quote",
                "id,materialentry.id,materialentry.srcentryid", new QFilter[]{
                        new QFilter("materialentry.id", "in", quoteEntryIds)
                }, null, -1)) {
            for (Row row : rows) {
                resultMap.put(row.getLong("materialentry.id"), row.getString("materialentry.srcentryid"));
            }
        }
        return resultMap;
    }
}
