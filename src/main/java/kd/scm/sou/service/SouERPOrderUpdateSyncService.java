/*
 * Writes purchase order results back onto sou_compare or sou_bidbillcfm entries, and clears those
 * links again when orders are removed. syncOrderUpdate indexes the incoming rows by entry id.
 * setEntryOrderInfo copies quantity and order number onto each matching entry. For compare bills,
 * a per-entry status is derived from sumorderqty and pushed to the linked sou_inquiry entries
 * through CompareInfoHelper's relation map. For bid confirmations, a bill-level bidstatus is
 * derived from the summed quantity. clearSouOrderInfoByOrderNumbers acts only when
 * SouERPOrderSyncHelper.syncOrderByISCAPI() is false; it dispatches to doClearInquiry or
 * doClearSoubid, which null the order fields on matching entries of billstatus C bills and save
 * through SRMStoreDataTraceHelper.
 */
package kd.scm.sou.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.sou.common.entity.CompareWriteBackInquiryEntryInfo;
import kd.scm.sou.common.helper.CompareInfoHelper;
import kd.scm.sou.common.helper.OperateExecuteHelper;
import kd.scm.sou.common.helper.SouERPOrderSyncHelper;

/**
 * @desc 竞价单，询价单同步采购订单信息接收服务
 */
public class SouERPOrderUpdateSyncService {

    private static final Log log = LogFactory.getLog(SouERPOrderUpdateSyncService.class);

    /**
     * Each map must carry "entry" (an entry id) and may carry "qty" and "billno". A null list does
     * nothing, and a billEntity other than the two handled names only builds the index.
     */
    public void syncOrderUpdate(List<Map<String, Object>> datas, String billEntity) {
        if (datas != null) {
            Set<Long> entryIds = new HashSet<>(datas.size());
            // If two rows share an entry id, the later row replaces the earlier one in entryMap;
            // the set keeps one id.
            Map<String, Map<String, Object>> entryMap = new HashMap<>(datas.size());
            for (Map<String, Object> data : datas) {
                Object entry = data.get("entry");
                // The key is kept as a string so it matches entry.getString("id") in the loops
                // below. A missing "entry" becomes "null", and parseLong then throws
                // NumberFormatException.
                String entryId = String.valueOf(entry);
                entryMap.put(entryId, data);
                entryIds.add(Long.parseLong(entryId));
            }
            if ("sou_compare".equals(billEntity)) {
                if (!entryIds.isEmpty()) {
                    // Keyed by inquiry entry id with the compare entry id as value, as the lookup
                    // in the inquiry loop below shows.
                    Map<Long, Long> compareInquiryRelation = CompareInfoHelper.getCompareInquiryRelation(entryIds);
                    Map<Long, CompareWriteBackInquiryEntryInfo> compareEntryIdToInquiryEntryInfoMap = new HashMap<>();
                    // 加载比价单并回写采购订单信息
                    DynamicObject[] souCompares = BusinessDataServiceHelper.load("sou_compare",
                            "id,inquiryno,materialentry.sumorderqty,materialentry.pobillno",
                            new QFilter[] { new QFilter("materialentry.id", "in", entryIds) });
                    // A set, so several compare bills pointing at the same inquiry number cause
                    // one inquiry lookup.
                    Set<String> billNos = new HashSet<>(souCompares.length);
                    for (DynamicObject souCompare : souCompares) {

                        // 存储询价单号，用来修改单据状态
                        billNos.add(souCompare.getString("inquiryno"));
                        // Every materialentry row of a matched bill is visited, not only the
                        // synced ones. For an unsynced row entryMap returns null, its order fields
                        // stay as they were, and its status still comes from its stored
                        // sumorderqty.
                        DynamicObjectCollection entrys = souCompare.getDynamicObjectCollection("materialentry");
                        for (DynamicObject entry : entrys) {
                            String entryId = entry.getString("id");
                            // 获取单据数据
                            Map<String, Object> syncDataMap = entryMap.get(entryId);
                            // 设置单据信息
                            setEntryOrderInfo(entry, syncDataMap);

                            // 获取汇总采购数量
                            BigDecimal sumorderqty = entry.getBigDecimal("sumorderqty");
                            // 按比价单分录id记录需回写询价单的状态
                            CompareWriteBackInquiryEntryInfo writeBackInquiryEntryInfo = compareEntryIdToInquiryEntryInfoMap
                                    .computeIfAbsent(entry.getLong("id"),
                                            k -> new CompareWriteBackInquiryEntryInfo());

                            // For example, sumorderqty 5 gives EXECUTED, while 0 or a negative
                            // value gives CONFIRMED.
                            if (sumorderqty.compareTo(BigDecimal.ZERO) > 0) {
                                writeBackInquiryEntryInfo.setEntrybizstatus(BizStatusEnum.EXECUTED.getVal());
                            } else {
                                writeBackInquiryEntryInfo.setEntrybizstatus(BizStatusEnum.CONFIRMED.getVal());
                            }
                        }
                    }
                    // The compare bills are saved before the inquiries are loaded; an empty array
                    // is passed through as well.
                    SaveServiceHelper.save(souCompares);

                    if (!billNos.isEmpty()) {
                        // 通过询价单号获取id
                        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("sou_inquiry",
                                new QFilter[] { new QFilter("billno", "in", billNos) }, null, -1);

                        if (!pkIds.isEmpty()) {
                            // Loading by the full entity type brings every inquiry field, so the
                            // later save writes complete bills.
                            DynamicObjectType type = EntityMetadataCache.getDataEntityType("sou_inquiry");
                            DynamicObject[] inquiryBills = BusinessDataServiceHelper.load(pkIds.toArray(new Object[0]),
                                    type);

                            for (DynamicObject bill : inquiryBills) {
                                DynamicObjectCollection materialentry =
                                        bill.getDynamicObjectCollection("materialentry");
                                for (DynamicObject row : materialentry) {
                                    // 询价单 entryId
                                    long entryId = row.getLong("id");
                                    // 被比价单 entryId
                                    Long entryCompareEntryId = compareInquiryRelation.remove(entryId);
                                    if (entryCompareEntryId != null) {
                                        // 被比价单 entryId 关联到比价单 entryInfo
                                        CompareWriteBackInquiryEntryInfo writeBackInquiryEntryInfo =
                                                compareEntryIdToInquiryEntryInfoMap.remove(entryCompareEntryId);
                                        // 更新询价单 entry 状态
                                        if (writeBackInquiryEntryInfo != null) {
                                            row.set("entrybizstatus", writeBackInquiryEntryInfo.getEntrybizstatus());
                                        }
                                    }
                                }
                            }
                            OperateExecuteHelper.triggerSaveBackendIgnoreRights("sou_inquiry",
                                    inquiryBills);
                        }
                    }
                }
            } else if ("sou_bidbillcfm".equals(billEntity)) {
                // 按汇总采购数量设置竞价单状态
                DynamicObject[] souBidbillcfms = BusinessDataServiceHelper.load("sou_bidbillcfm",
                        "id,bidstatus,entryentity.pobillno,entryentity.pobillid,"
                                + "entryentity.poentryid,entryentity.sumorderqty",
                        new QFilter[] { new QFilter("entryentity.id", "in", entryIds) });
                for (DynamicObject souBidbillcfm : souBidbillcfms) {
                    DynamicObjectCollection entrys = souBidbillcfm.getDynamicObjectCollection("entryentity");
                    // Reset for each bill, so the status reflects only that bill's own entries.
                    BigDecimal totalQty = BigDecimal.ZERO;
                    for (DynamicObject entry : entrys) {
                        String entryId = entry.getString("id");
                        Map<String, Object> syncDataMap = entryMap.get(entryId);
                        setEntryOrderInfo(entry, syncDataMap);

                        totalQty = totalQty.add(entry.getBigDecimal("sumorderqty"));
                    }
                    // For example, entries with 0 and 3 sum to 3 and give "F"; all-zero entries
                    // give "E".
                    if (totalQty.compareTo(BigDecimal.ZERO) > 0) {
                        souBidbillcfm.set("bidstatus", "F");
                    } else {
                        souBidbillcfm.set("bidstatus", "E");
                    }
                }
                // Nothing is saved when the filter matched no bid bill.
                if (souBidbillcfms.length > 0) {
                    SaveServiceHelper.save(souBidbillcfms);
                }
            }
        }
    }

    /**
     * 设置竞价单比价单同步回写信息
     * 
     * @param entry
     * @param syncDataMap
     */
    private void setEntryOrderInfo(DynamicObject entry, Map<String, Object> syncDataMap) {
        // A null map means the entry was not in the sync data, and the entry is left untouched.
        if (syncDataMap != null) {
            Object qty = syncDataMap.get("qty");
            if (qty != null) {
                // Built from the string form, so both numeric objects and numeric strings work;
                // non-numeric text throws NumberFormatException.
                entry.set("sumorderqty", new BigDecimal(String.valueOf(qty)));
            }

            Object billno = syncDataMap.get("billno");
            if (billno != null) {
                String billNoString = String.valueOf(billno);
                // For example, a 300-character order number keeps only its first 255 characters.
                if (billNoString.length() > 255) {
                    // 字段最大长度就是255，这里做个兼容
                    billno = billNoString.substring(0, 255);
                }
            }
            // Set even when billno is null, so a synced row without "billno" clears the entry's
            // pobillno.
            entry.set("pobillno", billno);
        }
    }

    /**
     * When syncOrderByISCAPI() returns true, or billEntity is neither handled name, nothing is
     * cleared.
     */
    public void clearSouOrderInfoByOrderNumbers(Set<Object> orderNumbers, String billEntity) {
        if (!SouERPOrderSyncHelper.syncOrderByISCAPI()) {
            if ("sou_compare".equals(billEntity)) {
                // 清空比价单 定标回写到采购订单的信息
                doClearInquiry(orderNumbers);
            } else if ("sou_bidbillcfm".equals(billEntity)) {
                // 清空竞价定标登记单 定标回写到采购订单的 信息
                doClearSoubid(orderNumbers);
            }
        }
    }

    /**
     * <p>
     * 清空 询比价单，和项目类竞价提交单 粒度的信息
     * </p>
     *
     * @param billnoSet
     */
    private void doClearInquiry(Set<Object> billnoSet) {
        // 日志开始 - doClearInquiry操作开始
        log.info("开始执行doClearInquiry操作，传入billnoSet大小: {}", billnoSet.size());

        // Any failure inside, including the RuntimeExceptions thrown by the inner saves, is logged
        // and rethrown wrapped once more.
        try {
            // 清除采购订单单号在比价单中的值
            // 清空定标回写的字段值, 并更新询价单状态为C
            QFilter filter = new QFilter("materialentry.pobillno", "in", billnoSet);
            // Only bills with billstatus C are loaded, so order numbers on other bills stay
            // linked.
            filter.and(new QFilter("billstatus", "=", "C"));
            String selectors = "id,billno,inquiryno,"
                    + "materialentry.pobillno,materialentry.pobillid,materialentry.poentryid,materialentry.prentryid";
            log.debug("查询采购订单号集合{}, 单据状态C", billnoSet);
            DynamicObject[] compareArr = BusinessDataServiceHelper.load("sou_compare",
                    selectors, new QFilter[] { filter });
            // 日志 - 查询结果数量
            log.info("查询到{}条sou_compare记录需要处理", compareArr.length);

            DynamicObject compare = null;
            DynamicObjectCollection compareEntryCol = null;
            DynamicObject compareEntry = null;
            // Named poentryidSet, but it collects prentryid values from every qualifying compare
            // bill; these are later used to find inquiries.
            Set<String> poentryidSet = new HashSet<>();
            for (int i = 0; i < compareArr.length; i++) {
                compare = compareArr[i];
                // 日志 - 处理每条记录开始
                log.debug("处理第{}条sou_compare记录, ID: {}", i + 1, compare.getString("id"));

                compareEntryCol = compare.getDynamicObjectCollection("materialentry");
                Set<String> entryidSet = new HashSet<>();
                for (int j = 0; j < compareEntryCol.size(); j++) {
                    compareEntry = compareEntryCol.get(j);
                    // billnoSet holds Objects, and contains is called with a String, so only
                    // String elements of the caller's set can match.
                    if (billnoSet.contains(compareEntry.getString("pobillno"))) {
                        // 日志 - 清空采购订单信息
                        log.info("清空采购订单关联信息 - pobillno: {}", compareEntry.getString("pobillno"));

                        // prentryid is recorded before the order fields are nulled; it is used
                        // only if the whole bill ends up cleared.
                        entryidSet.add(compareEntry.getString("prentryid"));
                        compareEntry.set("pobillno", null);
                        compareEntry.set("pobillid", null);
                        compareEntry.set("poentryid", null);
                    }
                }
                // isCan stays true only when every entry's pobillno is empty after clearing. For
                // example, if entry A is cleared but entry B still points to an order outside
                // billnoSet, none of this bill's prentryids are added.
                boolean isCan = true;
                for (int j = 0; j < compareEntryCol.size(); j++) {
                    compareEntry = compareEntryCol.get(j);
                    if (!StringUtils.isEmpty(compareEntry.getString("pobillno"))) {
                        isCan = false;
                    }
                }
                if (isCan) {
                    poentryidSet.addAll(entryidSet);
                    // 日志 - 添加到待更新集合
                    log.debug("当前sou_compare记录所有条目均已清空采购订单信息，添加到待更新集合");
                }
            }

            // Every loaded bill is saved in one call, and a save failure aborts before any inquiry
            // status is changed.
            if (compareArr.length > 0) {
                // 日志 - 开始保存更新
                log.info("开始保存{}条sou_compare记录更新", compareArr.length);
                try {
                    SRMStoreDataTraceHelper.saveStoreData(compareArr);
                    // 日志 - 保存成功
                    log.info("成功保存sou_compare记录");
                } catch (Exception e) {
                    // 日志 - 保存失败
                    log.error("保存sou_compare记录失败，影响记录数: {}", compareArr.length, e);
                    throw new RuntimeException(ResManager.loadKDString("保存比价单记录失败。",
                            "SouERPOrderUpdateSyncService_1", "scm-sou-mservice", new Object[] {}), e);
                }
            } else {
                // 日志 - 无需更新
                log.info("无需更新sou_compare记录");
            }

            if (poentryidSet.size() > 0) {
                // 日志 - 开始更新询价单状态
                log.info("需要更新{}个相关询价单状态为C", poentryidSet.size());

                // Inquiries are matched by prentryid on their materialentry, so one inquiry bill
                // can be hit through several ids.
                QFilter prodfilter = new QFilter("materialentry.prentryid", "in", poentryidSet);
                DynamicObject[] prodArray =
                        BusinessDataServiceHelper.load("sou_inquiry", "id,billno,bizstatus",
                                new QFilter[] { prodfilter });
                // 日志 - 查询结果数量
                log.info("查询到{}条询价单需要更新状态", prodArray.length);

                if (prodArray.length > 0) {
                    for (DynamicObject dyn : prodArray) {
                        // 日志 - 单条询价单更新
                        log.debug("更新询价单{}状态从{}变为C", dyn.getString("billno"), dyn.getString("bizstatus"));
                        // bizstatus is set to C on the whole inquiry header, whatever its previous
                        // value was.
                        dyn.set("bizstatus", "C");
                    }
                    try {
                        SRMStoreDataTraceHelper.saveStoreData(prodArray);
                        // 日志 - 更新成功
                        log.info("成功更新{}条询价单状态", prodArray.length);
                    } catch (Exception e) {
                        log.error("保存询价单状态更新失败，影响记录数: {}", prodArray.length, e);
                        throw new RuntimeException(ResManager.loadKDString("保存询价单状态更新失败。",
                                "SouERPOrderUpdateSyncService_2", "scm-sou-mservice", new Object[] {}), e);
                    }
                }
            } else {
                // 日志 - 无需更新
                log.info("无需更新询价单状态");
            }
            // 日志结束 - doClearInquiry操作完成
            log.info("doClearInquiry操作执行完成");
        } catch (Exception e) {
            // 日志异常 - doClearInquiry操作异常
            log.error("doClearInquiry操作执行失败，billnoSet: {}", billnoSet, e);
            // The outer wrapper uses its own resource key, so callers see this message around any
            // nested failure.
            throw new RuntimeException(ResManager.loadKDString("清空询价单关联信息失败。",
                    "SouERPOrderUpdateSyncService_3", "scm-sou-mservice", new Object[] {}), e);
        }
    }

    /**
     * Same steps as doClearInquiry, but the resulting status is set on the bid bill itself, and no
     * other bill type is touched.
     */
    private void doClearSoubid(Set<Object> billnoSet) {
        // 日志 - 方法开始
        log.info("开始执行doClearSoubid操作，传入billnoSet大小: {}", billnoSet.size());

        try {
            // 清除采购订单单号在竞价定标单中的值
            // 清空定标回写的字段值, 分录均已清空时设置状态为E
            QFilter filter = new QFilter("entryentity.pobillno", "in", billnoSet);
            filter.and(new QFilter("billstatus", "=", "C"));
            String selectors = "id,billno,bidstatus,"
                    + "entryentity.pobillno,entryentity.pobillid,entryentity.poentryid";
            log.debug("采购订单号集合{}, 单据状态C", billnoSet);
            DynamicObject[] bidBillCfmArr =
                    BusinessDataServiceHelper.load("sou_bidbillcfm",
                            selectors, new QFilter[] { filter });
            // 日志 - 查询结果数量
            log.info("查询到{}条sou_bidbillcfm记录需要处理", bidBillCfmArr.length);

            DynamicObject bidBillCfm = null;
            DynamicObjectCollection bidBillCfmEntryCol = null;
            DynamicObject bidBillCfmEntry = null;
            for (int i = 0; i < bidBillCfmArr.length; i++) {
                bidBillCfm = bidBillCfmArr[i];
                // 日志 - 处理每条记录开始
                log.debug("处理第{}条sou_bidbillcfm记录, ID: {}", i + 1, bidBillCfm.getString("id"));

                bidBillCfmEntryCol = bidBillCfm.getDynamicObjectCollection("entryentity");
                for (int j = 0; j < bidBillCfmEntryCol.size(); j++) {
                    bidBillCfmEntry = bidBillCfmEntryCol.get(j);
                    if (billnoSet.contains(bidBillCfmEntry.getString("pobillno"))) {
                        // 日志 - 清空采购订单信息
                        log.info("清空投标单采购订单关联信息 - pobillno: {}", bidBillCfmEntry.getString("pobillno"));

                        bidBillCfmEntry.set("pobillno", null);
                        bidBillCfmEntry.set("pobillid", null);
                        bidBillCfmEntry.set("poentryid", null);
                    }
                }
                // bidstatus becomes "E" only when no entry keeps a pobillno; otherwise the bill's
                // status is left unchanged.
                boolean isCan = true;
                for (int j = 0; j < bidBillCfmEntryCol.size(); j++) {
                    bidBillCfmEntry = bidBillCfmEntryCol.get(j);
                    if (!StringUtils.isEmpty(bidBillCfmEntry.getString("pobillno"))) {
                        isCan = false;
                    }
                }
                if (isCan) {
                    // 日志 - 设置单据状态为E
                    log.debug("设置投标单{}状态为E", bidBillCfm.getString("billno"));
                    bidBillCfm.set("bidstatus", "E");
                }
            }
            // All loaded bid bills are saved together; a failure is logged, wrapped and then
            // wrapped again by the outer catch.
            if (bidBillCfmArr.length > 0) {
                // 日志 - 开始保存更新
                log.info("开始保存{}条sou_bidbillcfm记录更新", bidBillCfmArr.length);
                try {
                    SRMStoreDataTraceHelper.saveStoreData(bidBillCfmArr);
                    // 日志 - 保存成功
                    log.info("成功保存sou_bidbillcfm记录");
                } catch (Exception e) {
                    // 日志 - 保存失败
                    log.error("保存sou_bidbillcfm记录失败，影响记录数: {}", bidBillCfmArr.length, e);
                    throw new RuntimeException(ResManager.loadKDString("保存竞价定标记录失败。",
                            "SouERPOrderUpdateSyncService_4", "scm-sou-mservice", new Object[] {}), e);
                }
            } else {
                // 日志 - 无需更新
                log.info("无需更新sou_bidbillcfm记录");
            }
            // 日志 - 方法执行完成
            log.info("doClearSoubid操作执行完成");
        } catch (Exception e) {
            // 日志 - 异常处理
            log.error("doClearSoubid操作执行失败，billnoSet: {}", billnoSet, e);
            throw new RuntimeException(ResManager.loadKDString("清空投标单关联信息失败。",
                    "SouERPOrderUpdateSyncService_5", "scm-sou-mservice", new Object[] {}), e);
        }
    }
}
