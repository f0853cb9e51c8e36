/*
 * Turns tender bills into grouped order payloads and sends them through ApiUtil.souBidBillToOrder
 * under the action souBidToOrder. getBillInfo keeps the qualifying winning rows and builds a
 * header map for each one with getSplitMap. Rows whose header maps give the same split key,
 * including rows from different bills, go into one outgoing order. The extension plugin proxy is
 * fetched once per call and can change each header before its key is computed.
 */
package kd.scm.sou.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.extplugin.PluginProxy;
import kd.scm.common.util.ApiUtil;
import kd.scm.sou.common.SouBidCfmBillUtil;
import kd.sdk.scm.sou.extpoint.ISouBidBillToEasXKOrder;

/**
 * Description: 招标下推erp生成订单
 */
public class SouBidBillToERPOrderService extends AbstractSouToERPOrderService {



    @Override
    public Map<String, Object> pushERPOrder(DynamicObject[] bills, Set<Long> selectEntryIds, String botpNumber) {
        // The request carries a fixed code of 200, the action name, the conversion rule number and
        // the grouped order list under "data".
        Map<String, Object> param = new HashMap<>(8);
        param.put("code", "200");
        // 招标：生成订单=souBidToOrder
        param.put("action", "souBidToOrder");
        param.put("botpnumber", botpNumber);
        param.put("data", getBillInfo(bills, "entryentity", selectEntryIds));
        String msg = ApiUtil.souBidBillToOrder(param);
        // Whatever text ApiUtil returns goes to the caller as the only entry, under "message".
        Map<String, Object> resultMap = new HashMap<>(1);
        resultMap.put("message", msg);
        return resultMap;
    }

    /**
     * The three maps share split keys: headMap keeps one header per key, entryMap collects that
     * key's rows, and billList joins the two at the end.
     */
    private List<Map<String, Object>> getBillInfo(DynamicObject[] objs, String entryKey, Set<Long> selectEntryIds) {
        List<Map<String, Object>> billList = new ArrayList<>(objs.length);
        Map<String, List<Map<String, Object>>> entryMap = new HashMap<>(objs.length);
        Map<String, Map<String, Object>> headMap = new HashMap<>(objs.length);
        PluginProxy<ISouBidBillToEasXKOrder> pluginProxy = getWrapInfoExtPlugin();
        for (DynamicObject obj : objs) {
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection(entryKey);
            for (DynamicObject row : entryCol) {
                // A null or empty selection means every row of the entry collection is taken.
                if (selectEntryIds != null && !selectEntryIds.isEmpty() && !selectEntryIds.contains(row.getLong("id"))) {
                    continue;
                }
                String winSupplier = row.getString("winsupplier.number");
                BigDecimal winPrice = row.getBigDecimal("winprice");
                // Only rows with a winning supplier number and a winning price above zero become
                // order lines. A row with price 0 or a blank supplier is dropped silently.
                if (!StringUtils.isBlank(winSupplier) && BigDecimal.ZERO.compareTo(winPrice) < 0) {
                    Map<String, Object> splitMap = getSplitMap(winSupplier, obj, pluginProxy);
                    String splitKey = SouBidCfmBillUtil.toSplitKey(splitMap);
                    // putIfAbsent keeps the first header seen for a key, so later bills that map
                    // to the same key add rows but never replace that header.
                    headMap.putIfAbsent(splitKey, splitMap);
                    Map<String, Object> entryDetailMap = SouBidCfmBillUtil.wrapDetailMap(obj, row);
                    List<Map<String, Object>> entryList = entryMap.computeIfAbsent(splitKey, k -> new ArrayList<>());
                    entryList.add(entryDetailMap);
                }
            }
        }
        // Iteration follows HashMap order, so the order of the returned bills is not fixed.
        headMap.forEach((key, value) -> {
            List<Map<String, Object>> maps = entryMap.get(key);
            Map<String, Object> billMap = new HashMap<>(maps.size());
            billMap.put("entry", maps);
            billMap.putAll(value);
            billList.add(billMap);
        });
        return billList;
    }

    protected PluginProxy<ISouBidBillToEasXKOrder> getWrapInfoExtPlugin() {
        return SouBidCfmBillUtil.getWrapInfoExtPlugin();
    }

    private Map<String, Object> getSplitMap(String winsupplier, DynamicObject obj,PluginProxy<ISouBidBillToEasXKOrder> pluginProxy) {
        // A LinkedHashMap keeps the header fields in the order they are put here, before the
        // plugin adds to or changes them.
        Map<String, Object> splitMap = new LinkedHashMap<>();
        splitMap.put("supplier", winsupplier);
        DynamicObject purOrg = obj.getDynamicObject("org");
        // Missing organization, person, group, settlement type and payment terms become empty
        // strings rather than nulls.
        splitMap.put("org", purOrg == null ? "" : purOrg.getString("number"));
        DynamicObject person = obj.getDynamicObject("person");
        splitMap.put("person", person == null ? "" : person.getString("number"));
        if(null != person){
            DynamicObject group = person.getDynamicObject("group");
            splitMap.put("group", group == null ? "" : group.getString("number"));
        }else{
            splitMap.put("group", "");
        }

        // Runs after person and group are filled, so it sees those values already in the map.
        SouBidCfmBillUtil.setOperatorAndGroupInfo(splitMap, obj,true);

        DynamicObject settletype = obj.getDynamicObject("settletype");
        splitMap.put("settletype", settletype == null ? "" : settletype.getString("number"));
        DynamicObject paycond = obj.getDynamicObject("paycond");
        splitMap.put("paycond", paycond == null ? "" : paycond.getString("number"));
        String taxtype = obj.getString("taxtype");
        splitMap.put("taxtype", taxtype);
        // Currency is read without a null check, so every bill pushed here needs a currency set.
        splitMap.put("curr", obj.getDynamicObject("curr").getString("number"));
        // The plugin edits the header before toSplitKey is called, so its changes can alter how
        // rows are grouped.
        pluginProxy.callReplaceIfPresent(plugin -> {
            plugin.dealHead(splitMap,obj);
            return null;
        });
        return splitMap;
    }
}
