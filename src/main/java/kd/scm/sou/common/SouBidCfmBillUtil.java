/*
 * Helpers for turning bid confirmation bills into order data: they build order-line maps from
 * entries, put the operator and its group into a header map, join header values into a split key,
 * check bills before conversion and look up conversion rules to a target entity. The class holds
 * no state, and SouCompareBillUtil reuses its split key, operator and rule helpers.
 */
package kd.scm.sou.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.scm.sou.extpoint.ISouBidBillToEasXKOrder;

/**
 * 竞价定标单（sou_bidbillcfm，分录 entryentity）生成订单、合同的工具
 */
public class SouBidCfmBillUtil {

    /**
     * @return 拆单键：各值按顺序以"|"连接，相同的字段得到相同的键
     */
    public static String toSplitKey(Map<String, Object> map) {
        // The key follows the map's iteration order, so callers need an insertion-ordered map
        // filled in a fixed order; nulls become "null". Example: {org: "1000", person: "", curr:
        // "CNY"} gives "1000||CNY".
        return map.values().stream().map(String::valueOf).collect(Collectors.joining("|"));
    }

    /**
     * 封装一行订单明细
     *
     * @param bill 竞价定标单
     * @param row 定标分录
     * @return 订单行字段
     */
    public static Map<String, Object> wrapDetailMap(DynamicObject bill, DynamicObject row) {
        // Insertion order keeps the line fields in this order.
        Map<String, Object> detailMap = new LinkedHashMap<>();
        detailMap.put("entryid", row.getPkValue());
        detailMap.put("material", row.getString("material.number"));
        detailMap.put("unit", row.getString("unit.number"));
        detailMap.put("qty", row.get("qty"));
        // The winning prices go under the plain "price" and "taxprice" keys.
        detailMap.put("price", row.get("winprice"));
        detailMap.put("taxprice", row.get("wintaxprice"));
        detailMap.put("taxrate", row.get("taxrate"));
        detailMap.put("deliaddr", row.get("deliaddr"));
        detailMap.put("delidate", row.get("delidate"));
        detailMap.put("srcbillno", bill.getString("billno"));
        return detailMap;
    }

    /**
     * 单据有业务员时，放入业务员（"person"）及其业务组（"group"），否则不改动
     *
     * @param isNumber true 放编码，false 放ID
     */
    public static void setOperatorAndGroupInfo(Map<String, Object> map, DynamicObject bill, boolean isNumber) {
        DynamicObject operator = bill.getDynamicObject("operator");
        // Without an operator the map is left as it is, so callers must put defaults first; an
        // operator with no group still gets "group" set to "".
        if (operator != null) {
            DynamicObject group = operator.getDynamicObject("operatorgrpid");
            map.put("person", isNumber ? operator.getString("number") : operator.getPkValue());
            map.put("group", group == null ? "" : isNumber ? group.getString("number") : group.getPkValue());
        }
    }

    public static PluginProxy<ISouBidBillToEasXKOrder> getWrapInfoExtPlugin() {
        return PluginProxy.create(ISouBidBillToEasXKOrder.class);
    }

    /**
     * @return 每张单据都有已定标（有中标供应商）且未生成合同的分录时为 true，此类数据走转换规则，其余启动工作流
     */
    public static boolean isValideData(DynamicObject[] bills, String entryKey) {
        // Each bill needs at least one such row, so a bill with no rows fails; an empty bill array
        // gives true, because allMatch over an empty stream is true.
        return Arrays.stream(bills).allMatch(bill -> bill.getDynamicObjectCollection(entryKey).stream()
                .anyMatch(row -> row.get("winsupplier") != null && StringUtils.isBlank(row.getString("pcbillno"))));
    }

    /**
     * 取单据到目标单据的转换规则
     *
     * @param targetBill 目标单据标识
     * @return 规则 {id, number, name} 的 JSON 数组文本，无单据或无规则时为空串
     */
    public static String getBotpRule(DynamicObject[] bills, String entryKey, String targetBill) {
        // Returning early keeps bills[0] from being read on an empty array.
        if (bills.length == 0) {
            return "";
        }
        // Only the first bill's entity is used, so the array must hold bills of one entity type.
        QFilter filter = new QFilter("sourceentity", "=", bills[0].getDynamicObjectType().getName());
        filter.and("targetentity", "=", targetBill);
        DynamicObjectCollection rules = QueryServiceHelper.query("botp_convertrule", "id,number,name",
                new QFilter[] {filter});
        if (rules.isEmpty()) {
            return "";
        }
        List<Map<String, Object>> ruleList = new ArrayList<>(rules.size());
        for (DynamicObject rule : rules) {
            // Insertion order keeps id, number, name in that order in each JSON object, e.g.
            // [{"id":…,"number":…,"name":…}].
            Map<String, Object> ruleMap = new LinkedHashMap<>(4);
            ruleMap.put("id", rule.get("id"));
            ruleMap.put("number", rule.get("number"));
            ruleMap.put("name", rule.get("name"));
            ruleList.add(ruleMap);
        }
        return SerializationUtils.toJsonString(ruleList);
    }
}
