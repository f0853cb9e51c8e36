/*
 * Checks that the wrapper fills a purchase order's header and rows from compare or
 * bid-confirmation rows. It receives formId and a JSON map of source row ids, and pairs each order
 * row with the source row whose prentryid equals its srcbillentryid. Base quantity comes from the
 * material's unit conversion, rounded to the base unit's precision in the mode set by
 * precisionaccount. Results are read back as bracketed strings, with references shown as their
 * ids.
 */
package kd.scm.sou.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;

class SouPmOrdersWraperTest extends StoreTestBase {

    /**
     * The epoch serves as a fixed delivery date that can be compared exactly.
     */
    private static final Date DAY = new Date(0);
    private final SouPmOrdersWraper wraper = new SouPmOrdersWraper();

    /**
     * precision is the number of decimals; account selects rounding, which baseQtyConversion shows
     * as 1 half up, 2 down and 3 up.
     */
    private static DynamicObject unit(int precision, int account) {
        return base("bd_measureunits", "u", "precision", precision, "precisionaccount", account);
    }

    /** A material and, for den >= 0, its 1/den conversion from srcUnit. */
    private static DynamicObject material(DynamicObject baseUnit, DynamicObject srcUnit, int den) {
        DynamicObject m = base("bd_material", "m", "baseunit", baseUnit);
        // A negative den creates no conversion; zero creates one with a zero denominator.
        if (den >= 0) {
            base("bd_muconv", "c", "material", m, "srcunit", srcUnit, "desunit", baseUnit, "numerator", 1, "denominator", den);
        }
        return m;
    }

    private DynamicObjectCollection wrap(DynamicObject order, String formId, DynamicObject... srcEntries) {
        Map<String, Object> data = new HashMap<>();
        for (DynamicObject e : srcEntries) {
            // Keys k0, k1, … are numbered by the map's current size, so every source row gets its
            // own entry.
            data.put("k" + data.size(), e.getPkValue());
        }
        wraper.wrapPmOrdersBill(List.of(order), Map.of("formId", formId, "data", SerializationUtils.toJsonString(data)));
        // The order is changed in place; its rows are returned for checking.
        return order.getDynamicObjectCollection("billentry");
    }

    /** The fields' values, a reference as its id. */
    private static String get(DynamicObject o, String keys) {
        // Reference fields become their pk so the expected strings can be built from ids.
        return Stream.of(keys.split(",")).map(k -> o.get(k) instanceof DynamicObject d ? d.getPkValue() : o.get(k)).toList().toString();
    }

    private static String ids(DynamicObject... objects) {
        return Stream.of(objects).map(DynamicObject::getPkValue).toList().toString();
    }

    /** A compare row fills its order: base data by id, quote currency, prices, tax, discount, delivery, source, base qty. */
    @Test
    void wrapsFromCompare() {
        DynamicObject grp = base("bd_operatorgroup", "G"), op = base("bd_operator", "O", "operatorgrpid", grp);
        DynamicObject st = base("bd_settlementtype", "S"), pc = base("bd_paycondition", "P"), sup = base("bd_supplier", "SUP");
        DynamicObject usd = base("bd_currency", "USD"), tax = base("bd_taxrate", "T"), box = unit(0, 1);
        // taxtype "2" is expected to give istax false.
        DynamicObject cmp = obj("sou_compare", "billno", "CP1", "taxtype", "2", "qtysource", "1", "operator", op, "settletype", st,
                "paycond", pc, "curr", base("bd_currency", "CNY"));
        // Rows with prentryid "5001" pair with the order row below. The conversion is 1/12 from
        // box to a base unit with 2 decimals, so 30 gives 2.50.
        DynamicObject r = row(cmp, "materialentry", "prentryid", "5001", "material", material(unit(2, 1), box, 12), "unit", box,
                "qty", 30, "price", 10, "taxprice", "11.3", "taxrateid", tax, "taxrate", 13, "dctrate", 5, "supplier", sup,
                "entrydeliaddr", "Dock", "seq", 2, "quotecurr", usd, "entrydelidat", DAY);
        save(cmp);
        DynamicObject order = obj("pm_purorderbill");
        DynamicObject e = row(order, "billentry", "srcbillentryid", "5001", "qty", 30);
        wrap(order, "sou_compare", r);
        assertEquals(ids(op, grp, st, pc, sup, usd), get(order, "operator,operatorgroup,settletype,paycondition,supplier,settlecurrency"));
        assertEquals("[false]", get(order, "istax"));
        // Expected row values: price 10, base qty 2.50, tax price 11.3, rate 13, discount 5 of
        // type A, the delivery address, the source entity, number and sequence, and the row's own
        // delivery date.
        assertEquals(ids(tax, cmp, r) + "[null, 10, 2.50, 11.3, 13, 5, A, Dock, sou_compare, CP1, 2, " + DAY + "]",
                get(e, "taxrateid,soubillid,soubillentryid") + get(e, "qty,price,baseqty,priceandtax,taxrate,discountrate,discounttype,"
                        + "deliveraddress,soubillentity,soubillnumber,soubillentryseq,deliverdate"));
    }

    /** A bid-confirmation row: header currency, win price and supplier, date and base qty kept; unmatched rows untouched. */
    @Test
    void wrapsFromBidConfirmation() {
        DynamicObject cny = base("bd_currency", "CNY"), sup = base("bd_supplier", "S");
        // taxtype "1" is expected to give istax true.
        DynamicObject cfm = obj("sou_bidbillcfm", "taxtype", "1", "curr", cny);
        // A discount rate of 0 is expected to leave discounttype as "NULL".
        DynamicObject r = row(cfm, "entryentity", "prentryid", "6001", "winprice", 8, "wintaxprice", 9, "winsupplier", sup,
                "deliaddr", "Gate", "dctrate", 0);
        save(cfm);
        DynamicObject order = obj("pm_purorderbill");
        // The delivery date and base qty 7 already on the order row are expected to survive.
        DynamicObject a = row(order, "billentry", "srcbillentryid", "6001", "deliverdate", DAY, "baseqty", 7);
        // srcbillentryid "6002" has no source row, so this row keeps its price of 1.
        DynamicObject b = row(order, "billentry", "srcbillentryid", "6002", "price", 1);
        wrap(order, "sou_bidbillcfm", r);
        assertEquals(ids(cny, sup) + "[true]", get(order, "settlecurrency,supplier") + get(order, "istax"));
        assertEquals("[8, 9, NULL, Gate, 7, " + DAY + "][1]", get(a, "price,priceandtax,discounttype,deliveraddress,baseqty,deliverdate")
                + get(b, "price"));
    }

    /** Base qty rounds down (2), up (3) or half up to the base unit's precision; same unit as is; no or zero conversion gives 0. */
    @Test
    void baseQtyConversion() {
        DynamicObject box = unit(0, 1);
        // Every base unit has 1 decimal. 31/12 ≈ 2.583 rounds down to 2.5, 29/12 ≈ 2.417 rounds up
        // to 2.5, and 31/12 rounds half up to 2.6. The same unit keeps 2.345, and a missing or
        // zero conversion gives 0.
        DynamicObject[] ms = {material(unit(1, 2), box, 12), material(unit(1, 3), box, 12), material(unit(1, 1), box, 12),
            material(box, box, -1), material(unit(1, 1), box, -1), material(unit(1, 1), box, 0)};
        Object[] qtys = {31, 29, 31, "2.345", 5, 5};
        DynamicObject cmp = obj("sou_compare", "qtysource", "1");
        DynamicObject order = obj("pm_purorderbill");
        for (int i = 0; i < ms.length; i++) {
            row(cmp, "materialentry", "prentryid", "" + i, "material", ms[i], "unit", box, "qty", qtys[i]);
            // Order row i pairs with compare row i through the shared string id.
            row(order, "billentry", "srcbillentryid", "" + i);
        }
        save(cmp);
        DynamicObjectCollection rows = wrap(order, "sou_compare", cmp.getDynamicObjectCollection("materialentry").toArray(new DynamicObject[0]));
        assertEquals("[2.5, 2.5, 2.6, 2.345, 0, 0]", rows.stream().map(e -> e.get("baseqty")).toList().toString());
        // A delivery date is filled in even though the compare row sets none.
        assertNotNull(rows.get(0).get("deliverdate"));
    }
}
