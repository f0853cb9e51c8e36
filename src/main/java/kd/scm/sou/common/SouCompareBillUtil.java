/*
 * Builds and sends purchase order requests for compare bills and reads the ERP's replies.
 * setHeadParam fills the header fields that decide order splitting and toSplitKey joins them into
 * a key; wrapEntrySingle turns one entry into an order line and lets an extension adjust it.
 * sendData posts a request through ApiUtil, handMultResult parses one reply into success, order
 * numbers and message, and dealResult folds several such results into one. isEasBill reads an app
 * parameter switch, and getBotpRule delegates to SouBidCfmBillUtil.
 */
package kd.scm.sou.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.util.ApiUtil;
import kd.scm.common.util.ParamUtil;
import kd.sdk.scm.sou.extpoint.ISouCompareToEasXKOrder;

/**
 * 比价单（sou_compare，分录 materialentry）生成订单、合同的工具
 */
public class SouCompareBillUtil {

    /**
     * Used by sendData and handMultResult to record failed calls and unparseable replies.
     */
    private static final Log log = LogFactory.getLog(SouCompareBillUtil.class);

    /**
     * 放入决定拆单的单头字段：组织、业务员、业务组、结算方式、付款条件、单价类型、币别
     */
    public static void setHeadParam(Map<String, Object> map, DynamicObject bill) {
        // The put order fixes the split key order: org, person, group, settletype, paycond,
        // taxtype, curr.
        map.put("org", getNumber(bill, "org"));
        // The "" placeholders make person and group always present; in an insertion-ordered map,
        // overwriting them keeps their slot, so the key layout stays the same with or without an
        // operator.
        map.put("person", "");
        map.put("group", "");
        SouBidCfmBillUtil.setOperatorAndGroupInfo(map, bill, true);
        map.put("settletype", getNumber(bill, "settletype"));
        map.put("paycond", getNumber(bill, "paycond"));
        String taxtype = bill.getString("taxtype");
        // A null type becomes "" so the key never holds "null"; stored values follow TaxTypeEnum
        // ("1" or "2").
        map.put("taxtype", taxtype == null ? "" : taxtype);
        map.put("curr", getNumber(bill, "curr"));
    }

    /**
     * A missing reference gives "" instead of null.
     */
    private static String getNumber(DynamicObject bill, String key) {
        DynamicObject ref = bill.getDynamicObject(key);
        return ref == null ? "" : ref.getString("number");
    }

    public static String toSplitKey(Map<String, Object> map) {
        return SouBidCfmBillUtil.toSplitKey(map);
    }

    /**
     * 封装一个分录的订单行
     *
     * @return {分录ID文本: 订单行字段}，分录无供应商或单价、数量不大于0时为空
     */
    public static Map<String, Object> wrapEntrySingle(DynamicObject entry, DynamicObject bill,
            PluginProxy<ISouCompareToEasXKOrder> plugin) {
        Map<String, Object> result = new HashMap<>(1);
        String supplier = entry.getString("supplier.number");
        BigDecimal price = entry.getBigDecimal("price");
        BigDecimal qty = entry.getBigDecimal("qty");
        // Rows without a supplier or with zero or negative price or qty yield an empty map: price
        // 0.85 and qty 500 pass, price 0 does not.
        if (StringUtils.isBlank(supplier) || price.signum() <= 0 || qty.signum() <= 0) {
            return result;
        }
        Map<String, Object> lineMap = new LinkedHashMap<>();
        lineMap.put("entryid", entry.getPkValue());
        lineMap.put("material", entry.getString("material.number"));
        lineMap.put("unit", entry.getString("unit.number"));
        lineMap.put("qty", qty);
        lineMap.put("price", price);
        lineMap.put("taxprice", entry.get("taxprice"));
        lineMap.put("taxrate", entry.get("taxrate"));
        lineMap.put("supplier", supplier);
        // The entry's delivery fields are renamed to the same keys that
        // SouBidCfmBillUtil.wrapDetailMap uses.
        lineMap.put("deliaddr", entry.get("entrydeliaddr"));
        lineMap.put("delidate", entry.get("entrydelidat"));
        lineMap.put("srcbillno", bill.getString("billno"));
        // Runs after the defaults are filled, so an extension's changes to lineMap win; the lambda
        // returns null because only its effect on lineMap is used.
        plugin.callReplaceIfPresent(p -> {
            p.dealEntry(lineMap, entry, bill);
            return null;
        });
        // The key is the entry id as text, and the map holds at most this one line.
        result.put(entry.getString("id"), lineMap);
        return result;
    }

    public static PluginProxy<ISouCompareToEasXKOrder> getWrapInfoExtPlugin() {
        return PluginProxy.create(ISouCompareToEasXKOrder.class);
    }

    /**
     * 发送生成采购订单的请求
     *
     * @return ERP返回的文本，调用失败或无返回时为"500"
     */
    public static String sendData(Map<String, Object> param, String entity) {
        // Writes into the caller's map, replacing any earlier "action".
        param.put("action", "souCompareToOrder");
        try {
            String reply = ApiUtil.souBidBillToOrder(param);
            // A null reply and a thrown exception both become "500", which handMultResult then
            // parses like any other reply text.
            return reply == null ? "500" : reply;
        } catch (Exception e) {
            log.error("{}生成采购订单请求失败", entity, e);
            return "500";
        }
    }

    /**
     * 解析ERP返回的文本
     *
     * @return "success"、"billnos"（订单号）、"message"；无法解析时为失败，消息为返回文本
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> handMultResult(DynamicObject[] bills, String msg) {
        // billnos is put first, so every result, failed or not, has a "billnos" list.
        Map<String, Object> result = new HashMap<>(4);
        List<String> billnos = new ArrayList<>();
        result.put("billnos", billnos);
        try {
            Map<String, Object> reply = SerializationUtils.fromJsonString(msg, Map.class);
            // Only a Boolean true counts; a missing value or the text "true" means failure.
            boolean success = Boolean.TRUE.equals(reply.get("success"));
            if (success) {
                // A successful reply must carry an "orders" list; each billno goes through
                // String.valueOf, so a missing one becomes "null".
                for (Map<String, Object> order : (List<Map<String, Object>>) reply.get("orders")) {
                    billnos.add(String.valueOf(order.get("billno")));
                }
                // Order numbers are joined with commas, e.g. P1 and P2 give "P1,P2".
                result.put("message", ResManager.loadKDString("生成采购订单成功：%1$s", "SouCompareBillUtil_0",
                        "scm-sou-common", String.join(",", billnos)));
            } else {
                result.put("message", reply.get("message"));
            }
            result.put("success", success);
        } catch (Exception e) {
            log.error("无法解析ERP返回：{}", msg, e);
            // Drops numbers gathered before the failure, so a failed result has no order numbers;
            // the raw reply text becomes the message.
            billnos.clear();
            result.put("success", Boolean.FALSE);
            result.put("message", msg);
        }
        return result;
    }

    /**
     * 汇总各次请求的结果
     *
     * @return "success" 全部成功时为 true，"billnos" 全部订单号，"message" 各消息按行连接
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> dealResult(List<Map<String, Object>> results, DynamicObject[] bills) {
        Map<String, Object> result = new HashMap<>(4);
        // An empty list yields failure with a fixed message and no "billnos" key.
        if (results.isEmpty()) {
            result.put("success", Boolean.FALSE);
            result.put("message", ResManager.loadKDString("生成采购订单失败。", "SouCompareBillUtil_1", "scm-sou-common"));
            return result;
        }
        boolean success = true;
        List<String> billnos = new ArrayList<>();
        List<String> messages = new ArrayList<>(results.size());
        for (Map<String, Object> one : results) {
            // One failed result makes the whole false, yet order numbers from the successful ones
            // are still collected: results (true, [P1]) and (false, []) give false, [P1], and the
            // two messages joined by a newline.
            success &= Boolean.TRUE.equals(one.get("success"));
            // Each result must carry a "billnos" list, which handMultResult always puts.
            billnos.addAll((List<String>) one.get("billnos"));
            messages.add(String.valueOf(one.get("message")));
        }
        result.put("success", success);
        result.put("billnos", billnos);
        result.put("message", String.join("\n", messages));
        return result;
    }

    /**
     * @return 采购寻源参数"iseasbill"开启时为 true，未设置时为 false
     */
    public static boolean isEasBill() {
        Map<String, Object> param = ParamUtil.getSysCtrlParameter("SE7SAP7HR2N");
        // Parameters never saved come back as null and count as off; only a Boolean true counts as
        // on.
        return param != null && Boolean.TRUE.equals(param.get("iseasbill"));
    }

    public static String getBotpRule(DynamicObject[] bills, String targetBill) {
        return SouBidCfmBillUtil.getBotpRule(bills, "materialentry", targetBill);
    }
}
