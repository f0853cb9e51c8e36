/*
 * Checks that the bid-confirmation and compare push services group the selected rows into purchase
 * orders and send them to the ERP order service registered under isc/iscb/ErpOrderService. Before
 * each test the recording Erp stub is registered and shared base data is created; after each test
 * a plain stub takes its place again. Tests then read the stub's last request and its JSON reply,
 * grouping the reply's orders by sorted entry ids.
 */
package kd.scm.sou.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.stub.ErpOrderService;

public class SouToERPOrderServiceTest extends StoreTestBase {

    /**
     * Records the last request and reply while delegating to the stub service.
     */
    public static class Erp extends ErpOrderService {
        Map<String, Object> req;
        String reply;

        @Override
        public String execute(Map<String, Object> request) {
            req = request;
            // The reply is kept so reply() and orders() can parse the orders it lists.
            return reply = super.execute(request);
        }
    }

    /**
     * Throws on every call so a test can stand in for an unreachable ERP.
     */
    public static class Down {
        public String execute(Map<String, Object> request) {
            throw new IllegalStateException("connect timed out");
        }
    }

    private final Erp erp = new Erp();
    private DynamicObject s1, s2, cny, usd, org, op, person, st, pc;

    @BeforeEach
    void setUp() {
        use(erp);
        s1 = base("bd_supplier", "S1");
        s2 = base("bd_supplier", "S2");
        cny = base("bd_currency", "CNY");
        usd = base("bd_currency", "USD");
        org = base("bos_org", "O1");
        op = base("bd_operator", "OP1", "operatorgrpid", base("bd_operatorgroup", "OG1"));
        person = base("bos_user", "P1", "group", base("bos_usergroup", "PG1"));
        st = base("bd_settlementtype", "ST");
        pc = base("bd_paycondition", "PC");
    }

    @AfterEach
    void restore() {
        // Registers a fresh plain stub so the recorder does not carry into the next test.
        use(new ErpOrderService());
    }

    /** one order per winning supplier + bill header; unselected, supplier-less and zero-price rows stay out. */
    @Test
    void bidRowsSplitIntoOrders() {
        // Bill a names an operator; bill b has none.
        DynamicObject a = bid(cny, "operator", op), b = bid(usd);
        // a4 has no supplier, a5 has price 0, and a6 is not selected.
        DynamicObject a1 = brow(a, s1, 10), a2 = brow(a, s2, 5), a3 = brow(a, s1, 3), a4 = brow(a, null, 4),
                a5 = brow(a, s2, 0), a6 = brow(a, s1, 8), b1 = brow(b, s1, 7);
        save(a, b);
        SouBidBillToERPOrderService svc = new SouBidBillToERPOrderService();
        // a1 and a3 share supplier S1 on bill a and form one order. b1 has the same supplier but a
        // different bill, so it forms its own.
        Map<String, Object> res = svc.pushERPOrder(load("sou_bidbillcfm"), pks(a1, a2, a3, a4, a5, b1), "BT1");
        assertEquals(erp.reply, res.get("message"));
        assertEquals(Map.of(ids(a1, a3), "S1", ids(a2), "S2", ids(b1), "S1"), orders());
        assertEquals("BT1", erp.req.get("botpnumber"));
        Set<String> heads = new HashSet<>();
        for (Object o : (List<?>) erp.req.get("data")) {
            Map<?, ?> m = (Map<?, ?>) o;
            heads.add(m.get("curr") + "/" + m.get("person") + "/" + m.get("group") + "/" + m.get("org"));
        }
        // The header person and group come from the operator when the bill has one (OP1/OG1),
        // otherwise from the person (P1/PG1).
        assertEquals(Set.of("CNY/OP1/OG1/O1", "USD/P1/PG1/O1"), heads);
        // With an empty selection every eligible row is ordered, so a6 joins a1 and a3.
        svc.pushERPOrder(load("sou_bidbillcfm"), Set.of(), "BT1");
        assertEquals(Map.of(ids(a1, a3, a6), "S1", ids(a2), "S2", ids(b1), "S1"), orders());
    }

    /** one order per header + settle currency across bills; rows without supplier, price or quote currency stay out. */
    @Test
    void compareRowsSplitByHeadAndSettleCurrency() {
        DynamicObject c = cmp(), d = cmp();
        // c3 is in USD, c4 has no supplier, c5 has price 0, c6 has no quote currency, and c7 is
        // not selected.
        DynamicObject c1 = crow(c, s1, cny, 10), c2 = crow(c, s2, cny, 5), c3 = crow(c, s1, usd, 3),
                c4 = crow(c, null, cny, 4), c5 = crow(c, s1, cny, 0), c6 = crow(c, s1, null, 6), c7 = crow(c, s2, cny, 9),
                d1 = crow(d, s2, cny, 2);
        save(c, d);
        Map<String, Object> res = new SouCompareToERPOrderService()
                .pushERPOrder(load("sou_compare"), pks(c1, c2, c3, c4, c5, c6, d1), "BT2");
        // c1, c2 and d1 share their header values and CNY, so they form one order despite
        // different suppliers and bills; c3 in USD forms another.
        assertEquals(Set.of(ids(c1, c2, d1), ids(c3)), orders().keySet());
        assertEquals(true, res.get("success"));
        List<Object> billnos = new ArrayList<>();
        reply().forEach(o -> billnos.add(o.get("billno")));
        assertEquals(billnos, res.get("billnos"));
        // Here data is a single map carrying a botpNumber entry.
        assertEquals(Map.of("botpNumber", "BT2"), ((Map<?, ?>) erp.req.get("data")).get("botpNumber"));
    }

    /** an unreachable ERP ("500"), or no row to order (nothing sent), ends as a failure. */
    @Test
    void compareFailsWhenErpDownOrNothingToOrder() {
        DynamicObject c = cmp();
        crow(c, s1, cny, 10);
        DynamicObject c2 = crow(c, s1, null, 5);
        save(c);
        SouCompareToERPOrderService svc = new SouCompareToERPOrderService();
        use(new Down());
        // A null selection with Down registered ends in the fixed failure map.
        Map<String, Object> res = svc.pushERPOrder(load("sou_compare"), null, "BT2");
        assertEquals(Map.of("success", false, "message", "生成采购订单失败。"), res);
        use(erp);
        // Only c2, which has no quote currency, is selected, so nothing is sent and erp.req stays
        // null.
        res = svc.pushERPOrder(load("sou_compare"), pks(c2), "BT2");
        assertNull(erp.req);
        assertEquals(Map.of("success", false, "message", "生成采购订单失败。"), res);
    }

    private static void use(Object erpService) {
        // Registers the given object as the isc/iscb ErpOrderService so the services under test
        // call it.
        DispatchServiceHelper.register("isc", "iscb", "ErpOrderService", erpService);
    }

    /**
     * more holds alternating field names and values, set on the header after the defaults.
     */
    private DynamicObject bid(DynamicObject curr, Object... more) {
        DynamicObject bill = obj("sou_bidbillcfm", "org", org, "person", person, "curr", curr, "settletype", st,
                "paycond", pc, "taxtype", "1");
        for (int i = 0; i < more.length; i += 2) {
            bill.set((String) more[i], more[i + 1]);
        }
        return bill;
    }

    private DynamicObject cmp() {
        return obj("sou_compare", "org", org, "operator", op, "curr", cny, "settletype", st, "paycond", pc,
                "taxtype", "1");
    }

    private static DynamicObject brow(DynamicObject bill, DynamicObject sup, int price) {
        return row(bill, "entryentity", "winsupplier", sup, "winprice", price, "qty", 2);
    }

    private static DynamicObject crow(DynamicObject bill, DynamicObject sup, DynamicObject curr, int price) {
        return row(bill, "materialentry", "supplier", sup, "quotecurr", curr, "price", price, "qty", 2);
    }

    private static DynamicObject[] load(String entity) {
        // An empty filter array loads every bill of the entity.
        return BusinessDataServiceHelper.load(entity, "id", new kd.bos.orm.query.QFilter[0]);
    }

    private static Set<Long> pks(DynamicObject... rows) {
        Set<Long> pks = new HashSet<>();
        for (DynamicObject r : rows) {
            pks.add(r.getLong("id"));
        }
        return pks;
    }

    private static String ids(DynamicObject... rows) {
        // A TreeSet sorts the ids so the key does not depend on row order.
        Set<String> ids = new TreeSet<>();
        for (DynamicObject r : rows) {
            ids.add(r.getString("id"));
        }
        return ids.toString();
    }

    private List<Map<?, ?>> reply() {
        return (List<Map<?, ?>>) SerializationUtils.fromJsonString(erp.reply, Map.class).get("orders");
    }

    private Map<String, Object> orders() {
        Map<String, Object> made = new HashMap<>();
        // Key is the order's sorted entry ids; value is its supplier.
        reply().forEach(o -> made.put(new TreeSet<>((List<?>) o.get("entryids")).toString(), o.get("supplier")));
        return made;
    }
}
