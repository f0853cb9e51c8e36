/*
 * Receives order quantities keyed by sourcing entry id, adds them to sumorderqty on the matching
 * entries, and derives statuses from the new totals. updateSouStatus validates the request and
 * dispatches on entitykey. sou_compare goes to updateInquiryStatus, which also writes entry and
 * header statuses to the related sou_inquiry bills; sou_bidbillcfm goes to updateBidBillBidStatus,
 * which sets bidstatus on each bill. Results come back through the success and message keys of the
 * returned map, because each handler catches its own exceptions.
 */
package kd.scm.sou.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.sou.common.entity.CompareWriteBackInquiryEntryInfo;
import kd.scm.sou.common.helper.CompareInfoHelper;
import kd.scm.sou.common.helper.InquiryBizStatusSwitchHelper;
import kd.scm.sou.service.erp.ISouShelfERPOrderUpdateSyncService;

/**
 * 更新寻源单据状态服务接口实现
 *
 */
public class SouShelfERPOrderUpdateSyncService implements ISouShelfERPOrderUpdateSyncService {

    private static final Log log = LogFactory.getLog(SouShelfERPOrderUpdateSyncService.class);

    /**
     * map must not be null and must hold entitykey and data. data is a map from entry id to a
     * value whose toString parses as BigDecimal; for example {1001: "5"} adds 5 to entry 1001. Any
     * other entitykey returns success false.
     */
    @Override
    public Map<String, Object> updateSouStatus(Map<String, Object> map) {
        Map<String, Object> resultMap = new HashMap<>();
        if (map.isEmpty() || !map.containsKey("entitykey") || !map.containsKey("data")) {
            resultMap.put("message", ResManager.loadKDString("参数不合法，禁止使用服务。",
                "SouShelfERPOrderUpdateSyncService_2", "scm-sou-mservice"));
            resultMap.put("success", Boolean.FALSE);
            return resultMap;
        }
        log.info("更新询价与竞价，报价与竞价状态接口调用参数：" + map);
        String entitykey = String.valueOf(map.get("entitykey"));
        // Keys are later looked up with Long entry ids read from the database, so an entry is
        // matched only when its key is a Long.
        Map<Long, Object> dataMap = (Map<Long, Object>)map.get("data");
        if (dataMap.isEmpty()) {
            resultMap.put("message", ResManager.loadKDString("无合法数据。",
                "SouShelfERPOrderUpdateSyncService_1", "scm-sou-mservice"));
            resultMap.put("success", Boolean.FALSE);
            return resultMap;
        }
        switch (entitykey) {
            case "sou_compare":
                updateInquiryStatus(dataMap, resultMap);
                break;
            case "sou_bidbillcfm":
                updateBidBillBidStatus(dataMap, resultMap);
                break;
            default:
                resultMap.put("message",
                    ResManager.loadKDString("%1$s 不在处理范围内。", "SouShelfERPOrderUpdateSyncService_0", "scm-sou-mservice",
                        entitykey));
                resultMap.put("success", Boolean.FALSE);
                break;
        }
        return resultMap;
    }

    /**
     * 更新询价与竞价，报价与竞价状态
     *
     * @param dataMap 传过来的参数
     * @param map 返回的结果
     */
    private void updateInquiryStatus(Map<Long, Object> dataMap, Map<String, Object> map) {
        log.info("更新关联询价单项目状态接口参数:" + map);
        try {
            // 可用的询价单号
            Set<String> availableInquiry = new HashSet<>();
            // 可用的比价单明细ID
            Set<Long> availableEntryPks = new HashSet<>(dataMap.keySet());
            //询价明细ID 与比价明细ID 关系
            Map<Long, Long> inquiryEntryToCompareEntryIdEntryMap =
                CompareInfoHelper.getCompareInquiryRelation(dataMap.keySet());
            //比价明细ID 与 询价明细回写信息 关系
            Map<Long, CompareWriteBackInquiryEntryInfo> compareEntryIdToInquiryEntryInfoMap = new HashMap<>();
            // Returning here leaves success and message unset in the result map.
            if (availableEntryPks.isEmpty()) {
                return;
            }
            // Only inquiryno and the entry sumorderqty are loaded, so those are the only compare
            // bill fields read or changed here.
            DynamicObject[] compareBills = BusinessDataServiceHelper.load("sou_compare",
                "inquiryno,materialentry.sumorderqty",
                new QFilter[] {new QFilter("materialentry.id", "in", availableEntryPks)});
            //处理比价单，更新已订量。编码关系
            for (DynamicObject compareBill : compareBills) {
                String billno = compareBill.getString("inquiryno");
                // 记录可用询价单号
                availableInquiry.add(billno);
                DynamicObjectCollection entryentity = compareBill.getDynamicObjectCollection("materialentry");
                for (DynamicObject row : entryentity) {
                    Long entryPk = row.getLong("id");
                    Object dataObj = dataMap.get(entryPk);
                    if (dataObj == null) {
                        continue;
                    }
                    BigDecimal sumOrderQty = new BigDecimal(dataObj.toString());
                    // 已订量 = 已订量 + 返回的值。
                    BigDecimal newsumorderqty = row.getBigDecimal("sumorderqty").add(sumOrderQty);
                    row.set("sumorderqty", newsumorderqty);
                    // Holds one write-back record per compare entry id; later it supplies the new
                    // status for the inquiry entry linked to that compare entry.
                    CompareWriteBackInquiryEntryInfo writeBackInquiryEntryInfo =
                        compareEntryIdToInquiryEntryInfoMap.computeIfAbsent(entryPk,
                            k -> new CompareWriteBackInquiryEntryInfo());
                    if (newsumorderqty.compareTo(BigDecimal.ZERO) > 0) {
                        //大于0，说明已成交
                        writeBackInquiryEntryInfo.setEntrybizstatus(BizStatusEnum.EXECUTED.getVal());
                    } else {
                        //等于或小于0 ，说明比价已确认
                        writeBackInquiryEntryInfo.setEntrybizstatus(BizStatusEnum.CONFIRMED.getVal());
                    }
                }
            }
            // Compare bills are persisted before the inquiry bills are loaded and updated.
            SRMStoreDataTraceHelper.saveStoreData(compareBills);
            if (!availableInquiry.isEmpty()) {
                DynamicObject[] inquiryBills = BusinessDataServiceHelper.load("sou_inquiry",
                    "id,billno,bizstatus,materialentry.id,materialentry.entrybizstatus",
                    new QFilter[] {new QFilter("billno", "in", availableInquiry)});
                for (DynamicObject bill : inquiryBills) {
                    DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
                    Set<String> entrybizstatusSet = new HashSet<>();
                    for (DynamicObject row : materialentry) {
                        long entryId = row.getLong("id");
                        String entryBizStatus = row.getString("entrybizstatus");
                        // remove takes each mapping out, so a relation and its write-back record
                        // are applied at most once.
                        Long entryCompareEntryId = inquiryEntryToCompareEntryIdEntryMap.remove(entryId);
                        //比价明细ID是空。说明此询价单明细没有被比价单关联过
                        if (entryCompareEntryId != null) {
                            CompareWriteBackInquiryEntryInfo writeBackInquiryEntryInfo =
                                compareEntryIdToInquiryEntryInfoMap.remove(entryCompareEntryId);
                            if (writeBackInquiryEntryInfo != null) {
                                entryBizStatus = writeBackInquiryEntryInfo.getEntrybizstatus();
                                row.set("entrybizstatus", entryBizStatus);
                            }
                        }
                        // Unlinked entries still add their current status, so the header status is
                        // computed from every entry of the bill.
                        entrybizstatusSet.add(entryBizStatus);
                    }
                    // The header bizstatus is overwritten only when the helper returns a non-empty
                    // value.
                    String bizStatus = InquiryBizStatusSwitchHelper.calculateOverallStatus(entrybizstatusSet);
                    if (StringUtils.isNotEmpty(bizStatus)) {
                        bill.set("bizstatus", bizStatus);
                    }
                }
                SaveServiceHelper.save(inquiryBills);
            }
            map.put("success", Boolean.TRUE);
            map.put("message",
                ResManager.loadKDString("更新定标单（询价单）的状态成功。", "SouShelfERPOrderUpdateSyncService_3", "scm-sou-mservice"));
        } catch (Exception e) {
            map.put("success", Boolean.FALSE);
            map.put("message", e.getMessage());
            log.error(ExceptionUtil.getStackTrace(e));
        }
    }

    /**
     * 更新定标单(发布单) 状态
     *
     * @param dataMap 传过来的参数
     * @param map 返回的结果
     */
    private void updateBidBillBidStatus(Map<Long, Object> dataMap, Map<String, Object> map) {
        log.info("更新定标单(发布单)状态接口参数:" + map);
        try {
            Set<Long> availablePks = new HashSet<>();
            // The rows only collect the header ids of bills holding at least one requested entry.
            // The trace id is passed as the DataSet's algo key.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "sou_bidbillcfm",
                "id,entryentity.id entryid",
                new QFilter[] {new QFilter("entryentity.id", "in", dataMap.keySet())}, "id")) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long id = row.getLong("id");
                    Long entryId = row.getLong("entryid");
                    if (dataMap.containsKey(entryId)) {
                        availablePks.add(id);
                    }
                }
            }
            // Here, finding no matching entry is reported as failure, with the same message used
            // for empty data.
            if (availablePks.isEmpty()) {
                map.put("success", Boolean.FALSE);
                map.put("message", ResManager.loadKDString("无合法数据。",
                    "SouShelfERPOrderUpdateSyncService_1", "scm-sou-mservice"));
                return;
            }
            DynamicObject[] bidBillCfmDyns = BusinessDataServiceHelper.load("sou_bidbillcfm", "bidstatus,entryentity.sumorderqty",
                new QFilter[] {new QFilter("id", "in", availablePks)});
            //处理定标单，更新已订量
            for (DynamicObject bidBillCfmDyn : bidBillCfmDyns) {
                // Collects at most one F (entry total above zero) and one E (zero or below), in
                // the order first met; for example, matched entries totalling 5 and then 0 give
                // "FE". Only entries present in dataMap count, and the result replaces the
                // previous bidstatus.
                StringBuilder status = new StringBuilder();
                DynamicObjectCollection entryentity = bidBillCfmDyn.getDynamicObjectCollection("entryentity");
                for (DynamicObject row : entryentity) {
                    Long entryPk = row.getLong("id");
                    Object dataObj = dataMap.get(entryPk);
                    if (dataObj == null) {
                        continue;
                    }
                    // 已订量 = 已订量 + 返回的值。
                    row.set("sumorderqty", row.getBigDecimal("sumorderqty").add(new BigDecimal(dataObj.toString())));
                    if (row.getBigDecimal("sumorderqty").compareTo(BigDecimal.ZERO) > 0) {
                        //大于0，说明已成交
                        if (!status.toString().contains("F")) {
                            status.append('F');
                        }
                    } else {
                        if (!status.toString().contains("E")) {
                            status.append('E');
                        }
                    }
                }
                bidBillCfmDyn.set("bidstatus", status.toString());
            }
            // Only bidstatus and the entry sumorderqty were loaded, so those are the fields this
            // save changes.
            SRMStoreDataTraceHelper.saveStoreData(bidBillCfmDyns);
            map.put("success", Boolean.TRUE);
            map.put("message",
                ResManager.loadKDString("更新定标单（发布单）的状态成功。", "SouShelfERPOrderUpdateSyncService_4", "scm-sou-mservice"));
        } catch (Exception e) {
            // Any exception becomes success false with the exception message, and the stack trace
            // goes to the log.
            map.put("success", Boolean.FALSE);
            map.put("message", e.getMessage());
            log.error(ExceptionUtil.getStackTrace(e));
        }
    }

}
