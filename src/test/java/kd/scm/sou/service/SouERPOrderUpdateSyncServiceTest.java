/*
 * Checks that the order-update sync service writes order numbers and quantities back onto compare
 * and bid-confirmation rows, and derives inquiry and bid statuses from them. It also checks that
 * clearing by order numbers removes those links and resets statuses, and that the shelf service
 * adds quantity deltas sent as a map payload. The chain helper must run before a test reads inq or
 * cmp. It saves an inquiry, then a quote whose rows point at the inquiry rows, then a compare bill
 * whose rows point at the quote rows. Assertions reload each bill through stored() so they see
 * what was persisted.
 */
package kd.scm.sou.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class SouERPOrderUpdateSyncServiceTest extends StoreTestBase {

    /**
     * One service instance is shared by all tests; each test builds its own bills.
     */
    private final SouERPOrderUpdateSyncService sync = new SouERPOrderUpdateSyncService();
    /**
     * Set by chain(); null in tests that never call it.
     */
    private DynamicObject inq;
    private DynamicObject cmp;

    /** Inquiry INQ-1 (rows status B, prentryid 501/502) → quote → compare in status C. */
    private void chain(Object q1, String po1, Object q2, String po2) {
        // Header in D with two rows in B, so every status asserted later was written by the
        // service.
        inq = obj("sou_inquiry", "billno", "INQ-1", "bizstatus", "D");
        row(inq, "materialentry", "entrybizstatus", "B", "prentryid", 501L);
        row(inq, "materialentry", "entrybizstatus", "B", "prentryid", 502L);
        DynamicObject quote = obj("sou_quote");
        cmp = obj("sou_compare", "inquiryno", "INQ-1", "billstatus", "C");
        // The inquiry is saved first because the quote rows need its stored bill id and row ids.
        save(inq);
        // Quote row i points at inquiry row i, so compare row i leads back to inquiry row i
        // through the quote.
        for (int i = 0; i < 2; i++) {
            row(quote, "materialentry", "inquiryid", inq.getLong("id"), "inquiryentryid", id(inq, i));
        }
        save(quote);
        // srcentryid holds the quote row id as a string.
        row(cmp, "materialentry", "srcentryid", String.valueOf(id(quote, 0)), "prentryid", 501L, "sumorderqty", q1, "pobillno", po1);
        row(cmp, "materialentry", "srcentryid", String.valueOf(id(quote, 1)), "prentryid", 502L, "sumorderqty", q2, "pobillno", po2);
        save(cmp);
    }

    /**
     * rowPairs alternate quantity and order number; an odd count fails on the last pair with an
     * index error.
     */
    private static DynamicObject bid(String status, Object... rowPairs) {
        DynamicObject bid = obj("sou_bidbillcfm", "bidstatus", status, "billstatus", "C");
        for (int i = 0; i < rowPairs.length; i += 2) {
            row(bid, "entryentity", "sumorderqty", rowPairs[i], "pobillno", rowPairs[i + 1]);
        }
        return save(bid)[0];
    }

    private static long id(DynamicObject bill, int i) {
        // Bid-confirmation rows live under entryentity, the other bills under materialentry.
        String key = "sou_bidbillcfm".equals(bill.getDynamicObjectType().getName()) ? "entryentity" : "materialentry";
        return bill.getDynamicObjectCollection(key).get(i).getLong("id");
    }

    private static DynamicObject stored(DynamicObject bill) {
        // Loads the persisted bill rather than the in-memory object the test built.
        return BusinessDataServiceHelper.loadSingleFromCache(bill.getPkValue(), bill.getDynamicObjectType().getName());
    }

    /** Field of row i of the stored bill, or of its header when i < 0. */
    private static String f(DynamicObject bill, int i, String field) {
        DynamicObject b = stored(bill);
        String key = "sou_bidbillcfm".equals(b.getDynamicObjectType().getName()) ? "entryentity" : "materialentry";
        // getString turns numbers into text, so quantities are compared as "3", "0" and so on.
        return (i < 0 ? b : b.getDynamicObjectCollection(key).get(i)).getString(field);
    }

    private static Set<Object> pos(Object... numbers) {
        return new HashSet<>(List.of(numbers));
    }

    private static Map<String, Object> shelf(String entity, Map<Long, Object> data) {
        // Builds a fresh shelf service each call, with a payload of entitykey plus a map from row
        // id to quantity delta.
        return new SouShelfERPOrderUpdateSyncService().updateSouStatus(Map.of("entitykey", entity, "data", data));
    }

    /** order numbers and quantities land on compare rows; inquiry rows get D / C from the quantity. */
    @Test
    void syncCompareWritesOrdersAndInquiryEntryStatus() {
        // Row 0 starts at quantity 0 with no order; row 1 starts at 4 linked to "OLD".
        chain(0, null, 4, "OLD");
        // The first record carries a 300-character order number, which is expected back cut to
        // 255. The second record has no billno, and row 1's "OLD" is expected to become null.
        sync.syncOrderUpdate(List.of(Map.of("entry", id(cmp, 0), "qty", 3, "billno", "P".repeat(300)),
                Map.of("entry", id(cmp, 1), "qty", 0)), "sou_compare");
        assertEquals("3", f(cmp, 0, "sumorderqty"));
        assertEquals("P".repeat(255), f(cmp, 0, "pobillno"));
        assertEquals("0", f(cmp, 1, "sumorderqty"));
        assertNull(f(cmp, 1, "pobillno"));
        // Inquiry row 0 gets D because its compare quantity is 3; row 1 gets C because its
        // quantity is 0.
        assertEquals("D", f(inq, 0, "entrybizstatus"));
        assertEquals("C", f(inq, 1, "entrybizstatus"));
    }

    /** bid status follows the sum over all rows; a record without qty keeps it; bad records throw. */
    @Test
    void syncBidConfirmationStatusAndBadRecords() {
        // Rows are (qty 0, "X") and (qty 2, no order) under a header in A.
        DynamicObject bid = bid("A", 0, "X", 2, null);
        // This record has no qty, so row 0 keeps 0 and only its order number changes. The status
        // is F because the row sum is 0 + 2 = 2.
        sync.syncOrderUpdate(List.of(Map.of("entry", id(bid, 0), "billno", "PO-9")), "sou_bidbillcfm");
        assertEquals("PO-9", f(bid, 0, "pobillno"));
        assertEquals("0", f(bid, 0, "sumorderqty"));
        assertEquals("F", f(bid, -1, "bidstatus"));
        // Row 1 set to 0 makes the sum 0, giving E.
        sync.syncOrderUpdate(List.of(Map.of("entry", id(bid, 1), "qty", 0)), "sou_bidbillcfm");
        assertEquals("E", f(bid, -1, "bidstatus"));
        assertThrows(NumberFormatException.class,
                () -> sync.syncOrderUpdate(List.of(Map.of("qty", 1)), "sou_bidbillcfm"));
        assertThrows(NumberFormatException.class, () -> sync.syncOrderUpdate(
                List.of(Map.of("entry", id(bid, 0), "qty", "x")), "sou_bidbillcfm"));
        assertEquals("PO-9", f(bid, 0, "pobillno"));
    }

    /** links of removed orders go; inquiry resets to C only once no compare row keeps a link. */
    @Test
    void clearCompareResetsInquiryWhenNoLinkLeft() {
        // Both compare rows have quantity 1, linked to PO-1 and PO-2.
        chain(1, "PO-1", 1, "PO-2");
        DynamicObject draft = obj("sou_compare", "billstatus", "B");
        row(draft, "materialentry", "pobillno", "PO-1");
        save(draft);
        // With syncorderbyiscapi set to true, the clear call leaves every link in place.
        params(Map.of("syncorderbyiscapi", true));
        sync.clearSouOrderInfoByOrderNumbers(pos("PO-1", "PO-2"), "sou_compare");
        assertEquals("PO-1", f(cmp, 0, "pobillno"));
        params(Map.of());
        sync.clearSouOrderInfoByOrderNumbers(pos("PO-1"), "sou_compare");
        assertNull(f(cmp, 0, "pobillno"));
        assertEquals("PO-2", f(cmp, 1, "pobillno"));
        assertEquals("PO-1", f(draft, 0, "pobillno"));
        // The inquiry header stays D while row 1 still holds PO-2.
        assertEquals("D", f(inq, -1, "bizstatus"));
        sync.clearSouOrderInfoByOrderNumbers(pos("PO-2"), "sou_compare");
        assertNull(f(cmp, 1, "pobillno"));
        assertEquals("C", f(inq, -1, "bizstatus"));
    }

    /** bid rows lose the removed order; bid status turns E only when no row keeps one. */
    @Test
    void clearBidConfirmationSetsEWhenNoLinkLeft() {
        DynamicObject bid = bid("F", 1, "PO-1", 1, "PO-2");
        sync.clearSouOrderInfoByOrderNumbers(pos("PO-1"), "sou_bidbillcfm");
        assertNull(f(bid, 0, "pobillno"));
        assertEquals("F", f(bid, -1, "bidstatus"));
        sync.clearSouOrderInfoByOrderNumbers(pos("PO-2"), "sou_bidbillcfm");
        assertNull(f(bid, 1, "pobillno"));
        assertEquals("E", f(bid, -1, "bidstatus"));
    }

    /** compare deltas add up; inquiry rows and header follow (C+D gives D, all C gives C). */
    @Test
    void shelfCompareAddsDeltasAndSetsInquiryStatus() {
        // Compare rows start at quantities 2 and 0.
        chain(2, null, 0, null);
        // Deltas may be numbers or numeric strings: 2 + 3 = 5 and 0 + "0" = 0. One row in D and
        // one in C give a header of D.
        assertEquals(true, shelf("sou_compare", Map.of(id(cmp, 0), 3, id(cmp, 1), "0")).get("success"));
        assertEquals("5", f(cmp, 0, "sumorderqty"));
        assertEquals("D", f(inq, 0, "entrybizstatus"));
        assertEquals("C", f(inq, 1, "entrybizstatus"));
        assertEquals("D", f(inq, -1, "bizstatus"));
        // 5 − 5 = 0 leaves every row at C, so the header turns C.
        shelf("sou_compare", Map.of(id(cmp, 0), -5));
        assertEquals("0", f(cmp, 0, "sumorderqty"));
        assertEquals("C", f(inq, -1, "bizstatus"));
    }

    /** bid deltas add up and give F, then E once every ordered quantity is zero. */
    @Test
    void shelfBidConfirmationAddsDeltas() {
        DynamicObject bid = bid("A", 1, null, 0, null);
        // 1 + 2 = 3 gives F.
        assertEquals(true, shelf("sou_bidbillcfm", Map.of(id(bid, 0), 2)).get("success"));
        assertEquals("3", f(bid, 0, "sumorderqty"));
        assertEquals("F", f(bid, -1, "bidstatus"));
        // 3 − 3 = 0 and 0 + 0 = 0; with every quantity at zero the status becomes E.
        shelf("sou_bidbillcfm", Map.of(id(bid, 0), -3, id(bid, 1), 0));
        assertEquals("E", f(bid, -1, "bidstatus"));
    }

    /** bad input map, unknown entity key and a non-numeric delta report failure and change nothing. */
    @Test
    void shelfRejectsBadInput() {
        SouShelfERPOrderUpdateSyncService shelf = new SouShelfERPOrderUpdateSyncService();
        // An empty map, a payload without data, and an empty data map each report failure.
        assertEquals(false, shelf.updateSouStatus(Map.of()).get("success"));
        assertEquals(false, shelf.updateSouStatus(Map.of("entitykey", "sou_compare")).get("success"));
        assertEquals(false, shelf("sou_compare", Map.of()).get("success"));
        Map<String, Object> unknown = shelf("sou_x", Map.of(1L, 1));
        assertEquals(false, unknown.get("success"));
        // The failure message names the unknown entity key.
        assertTrue(String.valueOf(unknown.get("message")).contains("sou_x"));
        chain(2, null, 0, null);
        // A non-numeric delta fails, and both the compare quantity (still 2) and the inquiry row
        // (still B) stay unchanged.
        assertEquals(false, shelf("sou_compare", Map.of(id(cmp, 0), "abc")).get("success"));
        assertEquals("2", f(cmp, 0, "sumorderqty"));
        assertEquals("B", f(inq, 0, "entrybizstatus"));
    }
}
