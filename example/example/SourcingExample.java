/*
 * Builds a small sourcing case in storage (base data, an inquiry with two entries, a quote linked
 * to them, a compare bill and a bid confirmation bill), pushes the compare and bid bills through
 * their ERP order services, and writes the returned order numbers back through the order update
 * sync service. ERP is registered first so that ApiUtil.souBidBillToOrder dispatches reach it, and
 * every reply it gives is queued in ERP.replies. Each push takes the oldest queued reply, so
 * pushes must run one at a time, in the same order as their ERP calls. Bills are reloaded before
 * printing so the written-back values show.
 */
package example;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.stub.ErpOrderService;
import kd.scm.sou.service.SouBidBillToERPOrderService;
import kd.scm.sou.service.SouCompareToERPOrderService;
import kd.scm.sou.service.SouERPOrderUpdateSyncService;

/** Does the platform's part: saves a small sourcing case, pushes it to the ERP, writes the ERP's orders back. */
public class SourcingExample {

    /**
     * Entry collection keys: compare and inquiry bills keep their rows under "materialentry", the
     * bid confirmation bill under "entryentity".
     */
    static final String ME = "materialentry", EE = "entryentity";
    /**
     * One shared instance: main registers it for dispatch, and push reads the replies it has
     * recorded.
     */
    static final Erp ERP = new Erp();

    /** The ERP stand-in, its replies kept as the integration hub hands them to the platform. */
    public static class Erp extends ErpOrderService {
        /**
         * Replies in call order; push removes index 0, so they are consumed first in, first out.
         */
        final List<String> replies = new ArrayList<>();

        /**
         * Records whatever super.execute returns and hands back that same element; synchronized
         * keeps the add and the read of the last element together.
         */
        @Override
        public synchronized String execute(Map<String, Object> request) {
            replies.add(super.execute(request));
            return replies.get(replies.size() - 1);
        }
    }

    /**
     * Order matters: base records are saved before bills refer to them, and the inquiry is saved
     * before the quote rows read its and its entries' primary keys.
     */
    public static void main(String[] args) {
        // The three names match those in ApiUtil.souBidBillToOrder, so its invokeBizService
        // "execute" calls land on ERP.
        DispatchServiceHelper.register("isc", "iscb", "ErpOrderService", ERP);
        DynamicObject org = base("bos_org", "1000"), pcs = base("bd_measureunits", "pcs");
        DynamicObject cny = base("bd_currency", "CNY"), usd = base("bd_currency", "USD");
        DynamicObject acme = base("bd_supplier", "S-ACME"), nord = base("bd_supplier", "S-NORD");
        DynamicObject bolt = base("bd_material", "M-BOLT"), gear = base("bd_material", "M-GEAR");

        DynamicObject inq = obj("sou_inquiry", "billno", "INQ-001", "org", org, "curr", cny);
        DynamicObject i1 = row(inq, ME, "material", bolt, "entrybizstatus", "C");
        DynamicObject i2 = row(inq, ME, "material", gear, "entrybizstatus", "C");
        save(inq);
        DynamicObject quo = obj("sou_quote", "billno", "QUO-001");
        DynamicObject q1 = row(quo, ME, "inquiryid", inq.getPkValue(), "inquiryentryid", i1.getPkValue());
        DynamicObject q2 = row(quo, ME, "inquiryid", inq.getPkValue(), "inquiryentryid", i2.getPkValue());
        save(quo);
        DynamicObject cmp = obj("sou_compare", "billno", "CMP-001", "inquiryno", "INQ-001", "billstatus", "C",
                "org", org, "curr", cny);
        // srcentryid holds the quote entry id as text, the form CompareInfoHelper parses back to a
        // Long; supplier is set and price 0.85 and qty 500 are positive, so wrapEntrySingle keeps
        // this row.
        row(cmp, ME, "srcentryid", q1.getString("id"), "supplier", acme, "quotecurr", cny,
                "price", 0.85, "qty", 500, "material", bolt, "unit", pcs);
        // This row quotes in USD while the bill header currency is CNY.
        row(cmp, ME, "srcentryid", q2.getString("id"), "supplier", nord, "quotecurr", usd,
                "price", 12.5, "qty", 40, "material", gear, "unit", pcs);
        DynamicObject bid = obj("sou_bidbillcfm", "billno", "BID-001", "billstatus", "C", "bidstatus", "E",
                "org", org, "curr", cny);
        // Rows carry a winning supplier, the condition SouBidCfmBillUtil.isValideData checks
        // together with a blank pcbillno.
        row(bid, EE, "winsupplier", acme, "winprice", 3.2, "qty", 200, "material", bolt, "unit", pcs);
        row(bid, EE, "winsupplier", nord, "winprice", 7.9, "qty", 60, "material", gear, "unit", pcs);
        // One save call stores both bills; save returns only the first.
        save(cmp, bid);

        // The compare push runs first, so its ERP reply is queued, and consumed, ahead of the bid
        // push's reply.
        push(cmp, ME, b -> new SouCompareToERPOrderService().pushERPOrder(b, Set.of(), "cmp_po"));
        push(bid, EE, b -> new SouBidBillToERPOrderService().pushERPOrder(b, Set.of(), "bid_po"));

        print(load(cmp), ME, "pobillno", "sumorderqty");
        print(load(inq), ME, "entrybizstatus");
        print(bid = load(bid), EE, "pobillno", "sumorderqty");
        System.out.println("BID-001 bidstatus " + bid.getString("bidstatus"));
    }

    /** Pushes the bill as loaded, then writes the orders of the ERP's reply back onto its entries. */
    @SuppressWarnings("unchecked")
    static void push(DynamicObject bill, String entryKey, Function<DynamicObject[], Map<String, Object>> service) {
        // The entity name is printed and also passed to syncOrderUpdate as the entity key.
        String entity = bill.getDynamicObjectType().getName();
        // The service receives a freshly loaded copy, so it sees the stored bill rather than the
        // caller's in-memory object.
        System.out.println(entity + " pushed: " + service.apply(new DynamicObject[] {load(bill)}));
        // With no queued reply, remove(0) throws IndexOutOfBoundsException; if the service made
        // several ERP calls, the extra replies stay queued for the next push.
        String reply = ERP.replies.remove(0);
        System.out.println("ERP reply: " + reply);
        Map<String, DynamicObject> rows = new HashMap<>();
        // Rows are keyed by id text so JSON entry ids, number or string, match through
        // String.valueOf; qty then comes from the caller's in-memory rows.
        bill.getDynamicObjectCollection(entryKey).forEach(r -> rows.put(r.getString("id"), r));
        List<Map<String, Object>> datas = new ArrayList<>();
        // The reply must be a JSON object with an "orders" list; an order {billno: "P1", entryids:
        // [a, b]} yields two datas items, both with billno "P1" and each with its own row's qty.
        for (Map<String, Object> order : (List<Map<String, Object>>) SerializationUtils
                .fromJsonString(reply, Map.class).get("orders")) {
            for (Object entryId : (List<Object>) order.get("entryids")) {
                // An entry id not on this bill gives a null row and a NullPointerException, and
                // Map.of also throws on a null billno or qty.
                datas.add(Map.of("entry", entryId, "billno", order.get("billno"),
                        "qty", rows.get(String.valueOf(entryId)).get("qty")));
            }
        }
        new SouERPOrderUpdateSyncService().syncOrderUpdate(datas, entity);
    }

    /**
     * Prints one line per entry: bill number, material number, then each requested field name and
     * its value.
     */
    static void print(DynamicObject bill, String entryKey, String... fields) {
        for (DynamicObject r : bill.getDynamicObjectCollection(entryKey)) {
            String line = bill.getString("billno") + " " + r.getString("material.number");
            for (String f : fields) {
                line += " " + f + " " + r.getString(f);
            }
            System.out.println(line);
        }
    }

    /**
     * Re-queries the bill by primary key and takes element 0, so a bill not in storage throws
     * ArrayIndexOutOfBoundsException.
     */
    static DynamicObject load(DynamicObject bill) {
        return BusinessDataServiceHelper.load(bill.getDynamicObjectType().getName(), "id",
                new QFilter[] {new QFilter("id", "=", bill.getPkValue())})[0];
    }

    /**
     * save returns its first argument, so the saved object itself comes back.
     */
    static DynamicObject base(String entity, String number) {
        return save(obj(entity, "number", number));
    }

    static DynamicObject obj(String entity, Object... pairs) {
        return fill(new DynamicObject(EntityMetadataCache.getDataEntityType(entity)), pairs);
    }

    /**
     * addNew appends the row to the bill's collection, so it is stored when the bill is saved.
     */
    static DynamicObject row(DynamicObject bill, String entryKey, Object... pairs) {
        return fill(bill.getDynamicObjectCollection(entryKey).addNew(), pairs);
    }

    /**
     * Returns objects[0], so a call with no arguments throws after saving nothing.
     */
    static DynamicObject save(DynamicObject... objects) {
        SaveServiceHelper.save(objects);
        return objects[0];
    }

    /**
     * Pairs alternate key and value: fill(o, "billno", "INQ-001", "org", org) sets two properties;
     * an odd count throws ArrayIndexOutOfBoundsException and a non-String key throws
     * ClassCastException.
     */
    static DynamicObject fill(DynamicObject object, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        return object;
    }
}
