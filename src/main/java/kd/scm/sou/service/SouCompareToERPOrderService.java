/*
 * Pushes comparison bills to the ERP to create purchase orders, one order for each distinct header
 * and quote-currency combination. getMultiBillParam goes through the selected material entries of
 * every bill. It groups each entry under a split key built from the bill header plus the entry's
 * quote currency. The grouped map and the conversion rule number are sent through
 * SouCompareBillUtil.sendData. A non-"500" reply is turned into a result, and dealResult builds
 * the final map from those results.
 */
package kd.scm.sou.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.extplugin.PluginProxy;
import kd.scm.sou.common.SouCompareBillUtil;
import kd.sdk.scm.sou.extpoint.ISouCompareToEasXKOrder;

/**
 * Description: 定标下推erp生成采购订单
 */
public class SouCompareToERPOrderService extends AbstractSouToERPOrderService {

    @Override
    public Map<String, Object> pushERPOrder(DynamicObject[] bills, Set<Long> selectEntryIds, String botpNumber) {
        // 生成采购订单
        List<Map<String, Object>> multiResultMapList = new ArrayList<>();
        String msg = null;
        // When no entry qualifies, nothing is sent and dealResult receives an empty result list.
        Map<String, Map<String, Object>> multiBillParam = getMultiBillParam(bills, selectEntryIds);
        if (!multiBillParam.isEmpty()) {
            Map<String, Object> param = new HashMap<>(1);
            Map<String, Object> botpParam = new HashMap<>(1);
            botpParam.put("botpNumber", botpNumber);
            // The conversion rule number goes into the same map as the order groups, under the key
            // "botpNumber" next to the split keys.
            multiBillParam.put("botpNumber", botpParam);
            param.put("data", multiBillParam);

            msg = SouCompareBillUtil.sendData(param, "sou_compare");
            // A reply of exactly "500" is left out of the results. Any other reply is parsed
            // together with the bills.
            if (!"500".equals(msg)) {
                multiResultMapList.add(SouCompareBillUtil.handMultResult(bills, msg));
            }
        }
        return SouCompareBillUtil.dealResult(multiResultMapList, bills);
    }

    /**
     * 按分录拆单封装单据信息
     *
     * @param objs      单据data
     * @param entryIds 选中分录id
     * @return 发送参数
     */
    private Map<String, Map<String, Object>> getMultiBillParam(DynamicObject[] objs, Set<Long> entryIds) {
        Map<String, Map<String, Object>> billMap = new HashMap<>();
        for (DynamicObject obj : objs) {
            wrapMultiBillInfoParam(obj, billMap, entryIds);
        }
        return billMap;
    }

    /**
     * 封装拆单的单据信息
     *
     * @param bill        单据data
     * @param billInfoMap 封装的map
     * @param entryIds   选中的分录id
     */
    private void wrapMultiBillInfoParam(DynamicObject bill, Map<String, Map<String, Object>> billInfoMap, Set<Long> entryIds) {
        DynamicObjectCollection entryCols = bill.getDynamicObjectCollection("materialentry");
        Long quotecurrId = null;
        // The extension plugin proxy is fetched once per bill and passed into every entry's
        // wrapping.
        PluginProxy<ISouCompareToEasXKOrder> wrapInfoExtPlugin = SouCompareBillUtil.getWrapInfoExtPlugin();
        for (DynamicObject entry : entryCols) {
            long entryId = entry.getLong("id");
            // A null or empty selection means every material entry is processed.
            if (entryIds != null && !entryIds.isEmpty() && !entryIds.contains(entryId)) {
                // 只处理选中的分录
                continue;
            }

            quotecurrId = entry.getLong("quotecurr_id");
            // 没有报价币别的分录跳过
            if (quotecurrId == 0) {
                continue;
            }

            Map<String, Object> paramMap = new LinkedHashMap<>();
            // The header map is rebuilt for each entry because the entry's quote currency is part
            // of the split key. Two entries in other currencies therefore land in separate orders.
            SouCompareBillUtil.setHeadParam(paramMap, bill);
            // 添加结算币种
            DynamicObject curr = entry.getDynamicObject("quotecurr");
            paramMap.put("settlecurr", curr == null ? "" : curr.getString("number"));
            String splitKey = SouCompareBillUtil.toSplitKey(paramMap);
            // The group is shared across bills: entries from different bills with the same split
            // key are merged into one order.
            Map<String, Object> entryMap = billInfoMap.computeIfAbsent(splitKey, k -> new HashMap<>());
            Map<String, Object> entryMapInfo = SouCompareBillUtil.wrapEntrySingle(entry, bill, wrapInfoExtPlugin);
            if (!entryMapInfo.isEmpty()) {
                Map<String, Object> entryParamMap = (Map<String, Object>)entryMap.computeIfAbsent("entry", k -> new HashMap<>());
                // Entry data is merged with putAll, so a key returned for a later entry replaces
                // the same key from an earlier one in that group.
                entryParamMap.putAll(entryMapInfo);
                // Header fields are copied only when the entry produced data. Equal split keys
                // mean the copied values match the ones already there.
                entryMap.putAll(paramMap);
            }
        }
    }

}
