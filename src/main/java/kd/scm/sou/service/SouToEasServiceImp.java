/*
 * Prepares sourcing bills for hand-off to an external workflow and reads back its callback.
 * verifyEASBill drops bills whose every entry already carries a pcbillno. For the remaining bills,
 * it picks a rule lookup by bill name and returns a map with succed, botp and, on failure, title
 * and message. toContractInfo consumes that map: a rule list in botp becomes a conversion request,
 * while an empty-string botp starts a flow through IscFlowService. taskCallBack pulls the result
 * string out of a finished task's data.
 */
package kd.scm.sou.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.sou.common.SouBidCfmBillUtil;
import kd.scm.sou.common.SouCompareBillUtil;

import net.sf.json.JSONArray;

/**
 * 采购寻源-采购寻源单据引入EAS工作流
 */
public class SouToEasServiceImp implements ISouToEasService {

    private static final Log log = LogFactory.getLog(SouToEasServiceImp.class);

    /**
     * 供外部调用 方法入口 传入具体参数 直接返回调用结果
     *
     * @param serviceCode 服务代码
     * @param paras       工作流入参
     */
    @Override
    public Object toContractInfo(String serviceCode, Map<String, Object> verifyInfo, Object... paras) {
        // The list is copied out of the varargs so it can be padded below.
        List<Object> inputs = new ArrayList<>(paras.length);
        for (Object para : paras) {
            inputs.add(para);
        }

        // Anything but the string true returns null, including a map with no succed key, such as
        // one built from an empty rule array.
        if ("true".equals(verifyInfo.get("succed"))) {

            // 准备生成合同的单据转换规则
            if (!"".equals(verifyInfo.get("botp"))) {
                Map<String, Object> param = new HashMap<>();
                param.put("rules", (List<?>) verifyInfo.get("botp"));
                param.put("tobilltype", "contract");
                param.put("pkstr", paras[0]);
                return param;
            }
            // 启动合同工作流
            else {
                try {
                    // A single input is padded with an empty string, so the flow always gets at
                    // least two inputs.
                    if (inputs.size() == 1) {
                        inputs.add("");
                    }
                    // The flow result is cast to Long; any exception, a failed cast included,
                    // returns its message as a String instead, so callers must check the returned
                    // type.
                    return (Long) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService",
                            "start", new Object[] { serviceCode, inputs });

                } catch (Exception e) {
                    return e.getMessage();
                }
            }
        } else {
            return null;
        }
    }

    /**
     * 校验EAS单据   根据单号排除
     */
    @Override
    public Map<String, Object> verifyEASBill(DynamicObject[] dynamicObjects, String billname, String entryKey,
            String targetBillType, String targetBillName) {
        Map<String, Object> returnMap = new HashMap<>(8);
        StringBuilder msgSb = new StringBuilder();
        StringBuilder billNoCheck = new StringBuilder();
        // A mutable copy lets bills be dropped through the iterator while looping.
        List<DynamicObject> collect = Arrays.stream(dynamicObjects).collect(Collectors.toList());

        Iterator<DynamicObject> iterator = collect.iterator();
        while (iterator.hasNext()) {
            DynamicObject bill = iterator.next();
            String billNo = bill.getString("billno");
            DynamicObjectCollection entrs = bill.getDynamicObjectCollection(entryKey);
            StringBuilder EASOrderCheck = new StringBuilder();
            int size = entrs.size();
            // i counts entries with a non-blank pcbillno; blank or null ones are skipped.
            int i = 0;
            for (DynamicObject entry : entrs) {
                String poBillno = entry.getString("pcbillno");
                if (poBillno == null || poBillno.trim().length() <= 0) {
                    continue;
                } else {
                    i++;
                }
                // Wrapping both sides in the separator keeps the list distinct without partial
                // matches: with P1 listed, 、P1、 is found and skipped, while P11 would not match
                // it.
                if (!("、" + EASOrderCheck).contains("、" + poBillno + "、")) {
                    EASOrderCheck.append(poBillno).append('、');
                }
            }
            // Only a bill whose entries all carry a number is dropped; a bill with no entries
            // stays. Example: P1, P1, P2 gives the text P1、P2 once the trailing separator is cut,
            // while P1 plus a blank keeps the bill.
            if (i == size && size > 0) {
                billNoCheck.append(String.format(ResManager.loadKDString("%1$s：%2$s，已经生成%3$s：%4$s，无需再次生成。",
                        "SouToEasServiceImp_0", "scm-sou-mservice", new Object[0]),
                        bill.getDynamicObjectType().getDisplayName().getLocaleValue(), billNo, targetBillName,
                        EASOrderCheck.subSequence(0, EASOrderCheck.length() - 1))).append('\n');
                iterator.remove();
            }
        }

        // Messages are reported only when every bill was dropped; if any bill remains, the notes
        // about dropped ones are discarded.
        if (collect.size() == 0) {
            msgSb.append(billNoCheck);
        }

        if (msgSb.length() > 0) {
            returnMap.put("title", String.format(
                    ResManager.loadKDString("%1$s" + "生成失败。", "SouToEasServiceImp_1", "scm-sou-mservice",
                            new Object[0]), targetBillName));
            returnMap.put("succed", "false");
            returnMap.put("message", msgSb);
            return returnMap;
        }
        // Only the remaining bills reach the rule lookups; other bill names succeed with an empty
        // botp, which makes toContractInfo start the flow directly.
        switch (billname) {
            case "sou_compare":
                return getSouCompareRule(collect.toArray(new DynamicObject[0]), targetBillType, targetBillName);
            case "sou_bidbillcfm":
                return getSouBidBillRule(collect.toArray(new DynamicObject[0]), targetBillType, targetBillName);
            default:
                returnMap.put("succed", "true");
                returnMap.put("botp", "");
                return returnMap;
        }
    }

    private Map<String, Object> getSouBidBillRule(DynamicObject[] dynamicObjects, String targetBill,
            String targetBillName) {
        Map<String, Object> returnMap = new HashMap<>(8);
        // If the data check returns false, no rules are fetched and the map asks for a direct flow
        // start.
        if (SouBidCfmBillUtil.isValideData(dynamicObjects, "entryentity")) {
            String inwareRules = SouBidCfmBillUtil.getBotpRule(dynamicObjects, "entryentity", targetBill);

            if (StringUtils.isEmpty(inwareRules)) {
                returnMap.put("title", String.format(
                        ResManager.loadKDString("%1$s" + "生成失败。", "SouToEasServiceImp_1", "scm-sou-mservice",
                                new Object[0]), targetBillName));
                returnMap.put("succed", "false");
                returnMap.put("message", ResManager.loadKDString("很抱歉，没有查询到可用的转换规则。",
                        "SouToEasServiceImp_2", "scm-sou-mservice", new Object[0]));
                return returnMap;
            }

            // An empty array leaves the map without succed or botp, which toContractInfo treats as
            // not verified.
            List<Object> orderRuleList = JSONArray.fromObject(inwareRules);

            if (orderRuleList.size() > 0) {
                returnMap.put("succed", "true");
                returnMap.put("botp", orderRuleList);
            }
        } else {
            returnMap.put("succed", "true");
            returnMap.put("botp", "");
        }
        return returnMap;
    }

    private Map<String, Object> getSouCompareRule(DynamicObject[] dynamicObjects, String targetBill,
            String targetBillName) {
        String inwareRules = null;
        Map<String, Object> returnMap = new HashMap<>(8);
        try {
            // Any exception while fetching rules is logged and turned into a failure map.
            inwareRules = SouCompareBillUtil.getBotpRule(dynamicObjects, targetBill);
        } catch (Exception e) {
            returnMap.put("title", ResManager.loadKDString("获取转换规则失败。",
                    "SouToEasServiceImp_3", "scm-sou-mservice", new Object[0]));
            returnMap.put("succed", "false");
            returnMap.put("message", ResManager.loadKDString("很抱歉，没有查询到可用的转换规则。",
                    "SouToEasServiceImp_2", "scm-sou-mservice", new Object[0]));
            log.error("获取转换规则失败", e);
            return returnMap;
        }

        // The fetched rules are used only when isEasBill is true; otherwise they are ignored and
        // an empty botp is returned.
        if (SouCompareBillUtil.isEasBill()) {
            if (StringUtils.isEmpty(inwareRules)) {
                returnMap.put("title", String.format(
                        ResManager.loadKDString("%1$s" + "生成失败。", "SouToEasServiceImp_1", "scm-sou-mservice",
                                new Object[0]), targetBillName));
                returnMap.put("succed", "false");
                returnMap.put("message", ResManager.loadKDString("很抱歉，没有查询到可用的转换规则。",
                        "SouToEasServiceImp_2", "scm-sou-mservice", new Object[0]));
                return returnMap;
            }
            // As on the bid path, an empty array returns an empty map.
            List<Object> orderRuleList = JSONArray.fromObject(inwareRules);

            if (orderRuleList.size() > 0) {
                returnMap.put("succed", "true");
                returnMap.put("botp", orderRuleList);
            }
        } else {
            returnMap.put("succed", "true");
            returnMap.put("botp", "");
        }
        return returnMap;
    }

    /**
     * 处理EAS数据回调  采购寻源生成采购合同数据回填
     */
    @Override
    public String taskCallBack(Object returnData) {
        // The result comes back only for a map with a non-blank taskinfo JSON whose task has ended
        // and whose data JSON has success set to the string true; every other case yields an empty
        // string.
        if (returnData == null) {
            return "";
        }

        if (returnData instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> result = (Map<String, Object>) returnData;
            if (result.containsKey("taskinfo")) {
                // The taskinfo value must be a String, or this cast throws.
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        @SuppressWarnings("unchecked")
                        Map<String, String> resultMap = SerializationUtils.fromJsonString(data, Map.class);
                        String success = resultMap.get("success");
                        if ("true".equals(success)) {
                            return resultMap.get("result");
                        }
                    }
                }
            }
        }
        return "";
    }
}
