package kd.scm.sou.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.function.Function;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.sou.common.entity.SouInquiryValidateInfo;
import kd.scm.sou.service.relation.SouInquiryRelationService;
import kd.scm.soucore.entity.SouEntryPairInfo;

class SouInquiryRelationAndValidateTest extends StoreTestBase {

    private final SouToCompareValidateService val = new SouToCompareValidateService();
    private final SouInquiryRelationService rel = new SouInquiryRelationService();
    private long[] i, q, cp1, cp2;

    /** Adds n rows, saves; returns the bill id, then its row ids. */
    private static long[] saved(DynamicObject bill, int n, Object... pairs) {
        for (int k = 0; k < n; k++) {
            row(bill, "materialentry", pairs);
        }
        save(bill);
        return Stream.concat(Stream.of(bill), bill.getDynamicObjectCollection("materialentry").stream()).mapToLong(o -> o.getLong("id")).toArray();
    }

    /** INQ1 rows i1-3; quote q1 from i1 by stored fields, q2/q3 by row links, q4 none; CP1 (C) from q1, CP2 (A) from q2. */
    @BeforeEach
    void links() {
        i = saved(obj("sou_inquiry", "billno", "INQ1", "bizstatus", "B"), 3, "entrybizstatus", "B");
        DynamicObject quote = obj("sou_quote");
        row(quote, "materialentry", "inquiryid", i[0], "inquiryentryid", i[1], "srcentryid", "777");
        q = saved(quote, 3);
        for (int n = 2; n <= 3; n++) {
            BFTrackerServiceHelper.saveLink("sou_inquiry", "materialentry", i[0], i[n], "sou_quote", "materialentry", q[0], q[n]);
        }
        cp1 = saved(obj("sou_compare", "billno", "CP1", "billstatus", "C"), 1, "srcentryid", "" + q[1]);
        cp2 = saved(obj("sou_compare", "billno", "CP2", "billstatus", "A"), 1, "srcentryid", "" + q[2]);
    }

    private static Map<Long, String> pairs(Map<Long, List<SouEntryPairInfo>> map, Function<SouEntryPairInfo, Object> text) {
        Map<Long, String> result = new HashMap<>();
        map.forEach((k, v) -> result.put(k, v.stream().map(p -> "" + text.apply(p)).toList().toString()));
        return result;
    }

    private static Map<Long, String> entries(SouInquiryValidateInfo info) {
        Map<Long, String> map = new HashMap<>();
        info.getSouEntryValidateInfoMap().forEach((k, v) -> map.put(k, v.getStatus() + " " + v.getBillNo()));
        return map;
    }

    /** Each relation lookup reads the stored fields, and the row links where those are empty. */
    @Test
    void relationLookups() {
        Set<Long> qb = Set.of(q[0]), qe = Set.of(q[1], q[2], q[3], q[4]), ib = Set.of(i[0]), ie = Set.of(i[1], i[2], i[3]);
        String in = "/" + i[0] + "]";
        assertEquals(Map.of(q[1], "[" + i[1] + in, q[2], "[" + i[2] + in, q[3], "[" + i[3] + in),
                pairs(rel.getQuoteInquiryRelation(qb, qe), p -> p.getSrcEntryId() + "/" + p.getSrcBillId()));
        assertEquals(Map.of(i[1], "[" + q[1] + "]", i[2], "[" + q[2] + "]", i[3], "[" + q[3] + "]"),
                pairs(rel.getInquiryAndQuoteRelation(qb, qe), SouEntryPairInfo::getTargetEntryId));
        assertEquals(Map.of(q[1], i[1], q[2], i[2], q[3], i[3]), rel.getInquiryQuoteRelationByInquiryEntryIds(ib, ie));
        assertEquals(Map.of(i[1], "[" + cp1[1] + "/" + cp1[0] + "]", i[2], "[" + cp2[1] + "/" + cp2[0] + "]"),
                pairs(rel.getCompareInquiryRelation(ib, ie), p -> p.getTargetEntryId() + "/" + p.getTargetBillId()));
        assertEquals(Map.of(i[1], 91L, i[2], 92L), rel.getCompareInquiryRelationByQuoteEntryIds(qb, Map.of(q[1], 91L, q[2], 92L, q[4], 94L)));
        assertEquals(Map.of(q[1], "777"), rel.getQuoteEntryIdSourceEntryIdMap(Set.of(q[1])));
    }

    /** Rows on a compare bill in C come back as "A"; those on a bill in another state only with type 4 and a row still free. */
    @Test
    void effectiveInquiryEntryChecksCompareBills() {
        SouInquiryValidateInfo info = val.effectiveInquiryEntry("INQ1", Set.of(i[1], i[2], i[3]), "1");
        assertTrue(info.getSuccess());
        assertEquals(Map.of(i[1], "A CP1"), entries(info));
        assertEquals(Map.of(i[1], "A CP1", i[2], "C CP2"), entries(val.effectiveInquiryEntry("INQ1", Set.of(i[1], i[2], i[3]), "4")));
    }

    /** A header in A fails with no rows; rows not in B fail as "B", unless type 4 meets a row in B. */
    @Test
    void inquiryStatusRules() {
        DynamicObject bill = obj("sou_inquiry", "billno", "INQ2", "bizstatus", "A");
        row(bill, "materialentry", "entrybizstatus", "C");
        long[] e = saved(bill, 1, "entrybizstatus", "B");
        Set<Long> ids = Set.of(e[1], e[2]);
        SouInquiryValidateInfo info = val.effectiveInquiryEntry("INQ2", ids, "1");
        assertFalse(info.getSuccess());
        assertEquals(Map.of(), entries(info));
        bill.set("bizstatus", "B");
        save(bill);
        info = val.effectiveInquiryEntry("INQ2", ids, "1");
        assertFalse(info.getSuccess());
        assertEquals(Map.of(e[1], "B null"), entries(info));
        info = val.effectiveInquiryEntry("INQ2", ids, "4");
        assertTrue(info.getSuccess());
        assertEquals(Map.of(), entries(info));
    }

    /** A compare bill in B also gives "A"; bills in other states alone give "C". */
    @Test
    void validateCompareInfoStates() {
        saved(obj("sou_compare", "billno", "CPB", "billstatus", "B"), 1, "srcentryid", "11");
        assertEquals(Map.of(1L, "A CPB"), entries(val.validateCompareInfo(new HashMap<>(Map.of(11L, 1L, q[2], 2L)), "1")));
        assertEquals(Map.of(2L, "C CP2"), entries(val.validateCompareInfo(new HashMap<>(Map.of(q[2], 2L)), "1")));
    }
}
