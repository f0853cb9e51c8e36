/*
 * Checks SouToEasServiceImp's contract path on an in-memory store that StoreTestBase empties
 * before each test. Each test saves bills and botp_convertrule rows through the helpers and may
 * set the iseasbill app parameter. It then passes verifyEASBill's result map to toContractInfo,
 * which is expected to give null on failure, a rule map when rules are listed, or the id of a
 * started flow when botp is empty. taskCallBack is checked on its own with task JSON.
 */
package kd.scm.sou.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.stub.IscFlowService;

class SouToEasServiceImpTest extends StoreTestBase {

    private static final String CFM = "sou_bidbillcfm", CMP = "sou_compare", PC = "conm_purcontract";
    private final SouToEasServiceImp svc = new SouToEasServiceImp();

    /**
     * Writes one entry row per contract number, each with the winning supplier, under
     * materialentry for compare bills and entryentity otherwise, then saves so the bill and rows
     * get ids; A with P1, P1, P2 gets three rows.
     */
    private static DynamicObject bill(String entity, String no, DynamicObject sup, String... pcbillnos) {
        DynamicObject b = obj(entity, "billno", no);
        for (String p : pcbillnos) {
            row(b, CMP.equals(entity) ? "materialentry" : "entryentity", "pcbillno", p, "winsupplier", sup);
        }
        return save(b)[0];
    }

    private static void rule(String src, String tgt, String no) {
        save(obj("botp_convertrule", "sourceentity", src, "targetentity", tgt, "number", no, "name", no + "n"));
    }

    /**
     * Uses the same entry key as bill(), so verifyEASBill reads the rows that helper wrote.
     */
    private Map<String, Object> verify(String entity, DynamicObject... bills) {
        String key = CMP.equals(entity) ? "materialentry" : "entryentity";
        return svc.verifyEASBill(bills, entity, key, PC, "合同");
    }

    private static List<?> numbers(Object rules) {
        return ((List<?>) rules).stream().map(r -> ((Map<?, ?>) r).get("number")).toList();
    }

    /** with iseasbill on, the compare bill's rules to the target come back as the rule map. */
    @Test
    void rulesFoundGiveRuleMap() {
        // Only R1 matches both source and target; R2 differs in target and R3 in source, so
        // neither may appear.
        params(Map.of("iseasbill", true));
        rule(CMP, PC, "R1");
        rule(CMP, "pm_order", "R2");
        rule(CFM, PC, "R3");
        DynamicObject c = bill(CMP, "C1", null, "", "P9");
        Map<?, ?> out = (Map<?, ?>) svc.toContractInfo("SC", verify(CMP, c), c.getPkValue());
        assertEquals(List.of("R1"), numbers(out.get("rules")));
        assertEquals("contract", out.get("tobilltype"));
        assertEquals(c.getPkValue(), out.get("pkstr"));
    }

    /** Fully contracted bills are dropped: all dropped gives the message, else the rest go on. */
    @Test
    void contractedBillsDropped() {
        DynamicObject s = base("bd_supplier", "S1");
        // With no params the rule way is off; every row has a supplier and a number, so both bills
        // count as contracted, and the repeated P1 is listed once in the message.
        DynamicObject a = bill(CFM, "A", s, "P1", "P1", "P2"), b = bill(CFM, "B", s, "P3");
        Map<String, Object> out = verify(CFM, a, b);
        assertEquals("false", out.get("succed"));
        assertEquals("合同生成失败。", out.get("title"));
        assertEquals(CFM + "：A，已经生成合同：P1、P2，无需再次生成。\n" + CFM + "：B，已经生成合同：P3，无需再次生成。\n",
                out.get("message").toString());
        assertNull(svc.toContractInfo("SC", out, a.getPkValue()));
        // C's row with a blank number keeps it open, so once R3 exists the result turns to success
        // and its botp lists that rule.
        rule(CFM, PC, "R3");
        out = verify(CFM, a, bill(CFM, "C", s, "P4", " "));
        assertEquals("true", out.get("succed"));
        assertEquals(List.of("R3"), numbers(out.get("botp")));
    }

    /** Rule way without rules: both bill kinds fail with the message and toContractInfo gives null. */
    @Test
    void noRulesGiveFailure() {
        params(Map.of("iseasbill", true));
        rule(CMP, "pm_order", "R2");
        // The expected failure when the rule way finds only a rule to pm_order, which is not the
        // contract target.
        Map<String, Object> fail = new HashMap<>(Map.of("title", "合同生成失败。", "succed", "false",
                "message", "很抱歉，没有查询到可用的转换规则。"));
        Map<String, Object> out = verify(CMP, bill(CMP, "C1", null, ""));
        assertEquals(fail, out);
        assertNull(svc.toContractInfo("SC", out, 1L));
        assertEquals(fail, verify(CFM, bill(CFM, "B1", base("bd_supplier", "S1"), "")));
    }

    /** No rule way (iseasbill off, no winning open entry, other bill) starts the flow and gives its id. */
    @Test
    void noRuleWayStartsFlow() {
        rule(CMP, PC, "R1");
        rule(CFM, PC, "R3");
        // Rules exist, but the rule way is off and no row has a supplier, so each bill kind, even
        // under an unlisted entity name, gives success with an empty botp.
        Map<String, Object> none = Map.of("succed", "true", "botp", "");
        DynamicObject c = bill(CMP, "C1", null, "");
        Map<String, Object> out = verify(CMP, c);
        assertEquals(none, out);
        assertEquals(none, verify(CFM, bill(CFM, "B1", null, "")));
        assertEquals(none, verify("pm_other", bill(CFM, "B2", null, "")));
        Long id = (Long) svc.toContractInfo("SC", out, c.getPkValue());
        Object[] flow = IscFlowService.getFlow(id);
        assertEquals("SC", flow[0]);
        // The flow is expected to hold the passed "SC" and a list of the bill's pk and an empty
        // string.
        assertEquals(Arrays.asList(c.getPkValue(), ""), flow[1]);
    }

    /** only an ended task whose data says success gives its result. */
    @Test
    void taskCallBack() {
        assertEquals("ORD-1", svc.taskCallBack(task(true, "true")));
        assertEquals("", svc.taskCallBack(task(false, "true")));
        assertEquals("", svc.taskCallBack(task(true, "false")));
        assertEquals("", svc.taskCallBack(null));
    }

    /**
     * The data value is JSON text inside a JSON string, hence the doubled escapes; the result is
     * fixed at ORD-1, so only taskEnd and success vary.
     */
    private static Map<String, Object> task(boolean end, String success) {
        return Map.of("taskinfo", "{\"taskEnd\":" + end + ",\"data\":\"{\\\"success\\\":\\\"" + success
                + "\\\",\\\"result\\\":\\\"ORD-1\\\"}\"}");
    }
}
